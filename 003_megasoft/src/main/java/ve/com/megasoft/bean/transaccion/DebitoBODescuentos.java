/*
 * Runs a debit purchase with a discount, using its own transaction code, type "11", and authName.
 * The Debito steps are unchanged. preEnvio only sets the program name on the record. postProceso
 * copies the accounting date and both the difference and discount amounts from the response.
 */
package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

/**
 * Clase DebitoBODescuentos. Permite realizar compra con descuento.
 *
 */

public class DebitoBODescuentos extends Debito{



	///////////////////////////////
	////    ATRIBUTOS        /////
	////////////////////////////





	///////////////////////////////
	////    CONSTRUCTOR        /////
	////////////////////////////


	public DebitoBODescuentos(String vtId, int numseq, String amount, String cedula, String tipoCuenta, String cvv2, Banda banda, Sistema sistConfiguracion, Pinpad tarjeta) throws VPosException {
		super(vtId, numseq, amount, cedula, tipoCuenta, cvv2, banda, sistConfiguracion, tarjeta);
		transCode = 188;
		tipoTxn = "11";
		descTxn = "";
		authName = "P-BodDebit";
	}





	///////////////////////////////
	////    METODOS            /////
	////////////////////////////


	protected void preEnvio() throws VPosException {
		super.preEnvio();
		mensajeReg.setNombrePrograma("BODescuento");
	}// fin preEnvio

	protected void postProceso() throws VPosException {
		super.postProceso();
		// Debito.postProceso sets the accounting date only when the acquirer name contains "bod";
		// here it is always set. The discount is read from the response rather than calculated
		// from amount.
		fechaContable = mensajeIso.getFechaContable();
		mensajeReg.setMontoDiferencia(Util.formatMonto(mensajeIso.getMontoDiferencia()).toString());
		mensajeReg.setMontoDescuento(Util.formatMonto(mensajeIso.getMontoDescuento()).toString());
	}// fin postProceso
}
