package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

/**
 * Esta clase proporciona un conjunto de metodos para ejecutar la transaccion
 * de Recarga de Credito
 * 
 */
public class RecargaCredito extends Credito  {
	
	/**
	 * Constructor que crea una transaccion de Recarga de Credito
	 * 
	 * @param vtId
	 *            Terminal
	 * @param numseq
	 *            Numero secuencial de la transaccion
	 * @param amount
	 *            Monto de la transaccion
	 * @param cvv2
	 *            Codigo de seguridad de la tarjeta de credito
	 * @param cedula
	 *            CI/RIF asociada a la tarjeta de credito
	 * @param authId
	 *            Codigo de autorizacion de la transaccion
	 * @param banda
	 *            Informacion leida de la tarjeta de debito o credito
	 * @param sistConfiguracion
	 *            Informacion de configuracion de la aplicacion
	 * @param mode
	 *            Modo de ingreso de los datos de la tarjeta
	 * @param parametrosAdicionales
	 *            Informacion del cliente
	 * @param tarjeta
	 *            Dispositivo que captura los datos de la tarjeta
	 * @throws VPosException
	 */
	public RecargaCredito(String vtId, int numseq, String amount, String cvv2,
			String cedula, String authId, Banda banda,
			Sistema sistConfiguracion, String mode,
			String[] parametrosAdicionales, Pinpad tarjeta)
			throws VPosException {
		super(vtId, numseq, amount, cvv2, cedula, authId, banda,
				sistConfiguracion, "", mode, tarjeta);
		transCode = 183;
		tipoTxn = "20";
		descTxn = "Recarga Credito";
        // This needs at least five entries. preEnvio sends [0], [2], [3] and [4]; [1] is not sent.
        this.parametrosAdicionales = parametrosAdicionales;
	}

	protected void preEnvio() throws VPosException {
        // The base request is built first, then these fields are added to the same iso. The
        // request is regenerated so that reqMessage includes them.
        super.preEnvio();
        mensajeIso.setCardName("Recarga_Credito");
        iso.addField("TipoTrx", parametrosAdicionales[0]);
        iso.addField("Producto", parametrosAdicionales[2]);
        iso.addField("IdTrx", parametrosAdicionales[3]);
        iso.addField("Proveedor", parametrosAdicionales[4]);
        mensajeIso.setIsoCmd(iso);
        reqMessage = mensajeIso.getRequest();
	}

}
