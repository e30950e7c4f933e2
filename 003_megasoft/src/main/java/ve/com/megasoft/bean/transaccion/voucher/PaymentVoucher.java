/*
 * Base for receipt builders. Each subclass keeps the response fields and configuration here, sets
 * idPayment, fills the template in construir and then calls eliminarVariables to drop unfilled
 * tags. The finished text is stored in voucher and read through getVoucher.
 */
package ve.com.megasoft.bean.transaccion.voucher;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.util.Util;

public abstract class PaymentVoucher {

	/**
	 * Marks a response field with no value; the builders blank the line when they find it.
	 */
	protected static final String NULO = "-1";
	// Cantidad de etiquetas que se eliminan del voucher
	protected static final int MAXVARIABLES = 50;
	protected String voucher;
	protected String idPayment;
	protected String voucherOriginal;
	protected String[] respuesta;
	protected Sistema sistema;
	protected String transcode;
	
	public PaymentVoucher(String voucherOriginal, String[] respuesta, Sistema sistema, String transcode) {
		super();
		this.idPayment = "";
		this.voucherOriginal = voucherOriginal;
		this.respuesta = respuesta;
		this.sistema = sistema;
		this.transcode = transcode;
	}
	
	protected String eliminarVariables(String voucher){
		NumberFormat formatter = new DecimalFormat("00");
		
		// bucle para eliminar todas las etiquetas
		for(int i = 0; i < MAXVARIABLES; i++){
			// The "00" pattern gives two-digit tags, so this removes prefix[00] through
			// prefix[49]; tags numbered 50 or higher stay in the text.
			voucher = Util.replace(voucher, idPayment + "[" + formatter.format(i) + "]", "");
		}
		
		return voucher;
	}

	protected abstract String construir(String recibo);
	
	
	
	public String getVoucher() {
		return voucher;
	}

}
