package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Mensaje;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;

/**
 * Esta clase proporciona un conjunto de metodos para ejecutar una transaccion
 * de Recarga de Efectivo
 * 
 */
public class RecargaEfectivo extends Financiera {
	/**
	 * Identificador de la transaccion del procesador de tarjetas
	 */
	protected String idTrx = "";

	/**
	 * Constructor que crea una transaccion de Recarga de Efectivo
	 * 
	 * @param vtId
	 *            Terminal
	 * @param numseq
	 *            Numero secuencial de la transaccion
	 * @param amount
	 *            Monto de la transaccion
	 * @param cedula
	 *            CI/RIF asociada al pago
	 * @param sistConfiguracion
	 *            Informacion de configuracion de la aplicacion
	 * @param parametrosAdicionales
	 *            Informacion de la recarga
	 * @throws VPosException
	 */
	
	public RecargaEfectivo(String vtId, int numseq, String amount,
			String cedula, Sistema sistConfiguracion,
			String[] parametrosAdicionales) throws VPosException {
		super(vtId, numseq, amount, cedula, sistConfiguracion);
		transCode = 185;
		tipoTxn = "20";
		// authName is fixed for every cash top-up and is also sent in the authname field.
		authName = "P-Banesco";
		mode = "99";
		this.parametrosAdicionales = parametrosAdicionales;
		// This needs at least five entries. [3] is the transaction id and is also stored as the
		// register message pan.
		idTrx = parametrosAdicionales[3];
	}

	/**
	 * Metodo que obtiene el numero secuencial y realiza la configuracion
	 * necesaria para construir el mensaje ISO
	 * 
	 * @throws VPosException
	 */
	public void preEnvio() throws VPosException {
		// Validation runs before any sequence is taken. A failure always reports "GA".
		if (!validar()) {
			throw new VPosException("GA");
		}		
		// preProceso and reversarPrevia both complete before a new sequence number is requested.
		preProceso();
		reversarPrevia();
		numSeq = obtenerSecuencia(vtId, 0);		
		mensajeReg = new Mensaje("", "");
		mensajeReg.setTranscode(transCode);
		mensajeReg.setPan(idTrx);
		iso = mensajeIso.getIsoCmd();
		iso = mensajeIso.agregarInfoTranscode(transCode, iso,
				"Recarga Efectivo", sistConfiguracion.getRutaConf(), Sistema
						.getVersionApp());
		iso.addField("SeqNum", numSeq);
		iso.addField("vtid", vtId);
		iso.addField("Ib003", tipoTxn + "6000");
		iso.addField("CID", cedula);
		iso.addField("b004", amount);
		iso.addField("TipoTrx", parametrosAdicionales[0]);	
        // Unlike the card top-ups, all five entries are sent here, with [1] as MedioPago.
        iso.addField("MedioPago", parametrosAdicionales[1]);
		iso.addField("Producto", parametrosAdicionales[2]);
		iso.addField("IdTrx", parametrosAdicionales[3]);
		iso.addField("Proveedor", parametrosAdicionales[4]);
        iso.addField("authname", authName);
		mensajeIso.setIsoCmd(iso);
		reqMessage = mensajeIso.getRequest();
	}	
	
    protected void postProceso() throws VPosException {
        super.postProceso();
        // The card name is set after the base post-processing, so this value is the one that
        // remains.
        mensajeIso.setCardName("Recarga_Efectivo");
    }
}
