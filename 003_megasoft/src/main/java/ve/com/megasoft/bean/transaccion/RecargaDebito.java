package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

/**
 * Esta clase proporciona un conjunto de metodos para ejecutar una transaccion
 * de Recarga de Debito
 * 
 */
public class RecargaDebito extends Debito {

	/**
	 * Constructor que crea una transaccion de Recarga de Debito
	 * 
	 * @param vtId
	 *            Terminal
	 * @param numseq
	 *            Numero secuencial de la transaccion
	 * @param amount
	 *            Monto de la transaccion
	 * @param cedula
	 *            CI/RIF asociada a la tarjeta de debito
	 * @param tipoCuenta
	 *            Tipo de cuenta a debitar
	 * @param cvv2
	 *            Codigo de seguridad de la tarjeta de debito
	 * @param banda
	 *            Informacion leida de la tarjeta de debito o credito
	 * @param sistConfiguracion
	 *            Informacion de configuracion de la aplicacion
	 * @param tarjeta
	 *            Dispositivo que captura los datos de la tarjeta
	 * @param parametrosAdicionales
	 *            Informacion del cliente
	 * @throws VPosException
	 */
	public RecargaDebito(String vtId, int numseq, String amount,
			String cedula, String tipoCuenta, String cvv2, Banda banda,
			Sistema sistConfiguracion, Pinpad tarjeta,
			String[] parametrosAdicionales) throws VPosException {
		super(vtId, numseq, amount, cedula, tipoCuenta, cvv2, banda,
				sistConfiguracion, tarjeta);
		transCode = 184;
		tipoTxn = "20";
		descTxn = "Recarga Debito";
        this.cedula = "0";
        // This needs at least five entries. preEnvio sends [0], [2], [3] and [4]; [1] is not sent.
        this.parametrosAdicionales = parametrosAdicionales;
	}

	/**
     * Metodo que obtiene el numero secuencial y realiza la configuracion
     * necesaria para construir el mensaje ISO
     * 
     * @throws VPosException
     */
	protected void preEnvio() throws VPosException {
        // The base debit request is built first, then these fields are added to the same iso. The
        // request is regenerated so that reqMessage includes them.
        super.preEnvio();
        mensajeIso.setCardName("Recarga_Debito");
        iso.addField("TipoTrx", parametrosAdicionales[0]);        
        iso.addField("Producto", parametrosAdicionales[2]);
        iso.addField("IdTrx", parametrosAdicionales[3]);
        iso.addField("Proveedor", parametrosAdicionales[4]);
        mensajeIso.setIsoCmd(iso);
        reqMessage = mensajeIso.getRequest();
	}
}
