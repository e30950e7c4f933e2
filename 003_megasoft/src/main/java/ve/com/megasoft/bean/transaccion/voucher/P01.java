/*
 * Fills a receipt template for payment prefix "@01". The amount replaces the "@C[10]" tag, and
 * response fields from index 16 onward fill tags "@01[17]" to "@01[27]"; each tag number is the
 * field index plus one. A field holding NULO, and for most lines "0", blanks its tags instead. A
 * discount flag set early decides whether the subtotal prints. Transcode "0141" drops the points
 * and prize lines and prints the amount to pay only after a discount. Any tags left over are
 * removed at the end.
 */
package ve.com.megasoft.bean.transaccion.voucher;

import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.util.Util;

public class P01 extends PaymentVoucher{

	private String monto;
	
	
	public P01(String voucherOriginal, String[] respuesta, Sistema sistema, String transcode, String monto) {
		super(voucherOriginal, respuesta, sistema, transcode);
		this.monto = monto;
		
		// Runs after monto is assigned, because construir parses it when "@C[10]" is present; the
		// text it returns is what getVoucher gives back.
		this.voucher = this.construir(voucherOriginal);
	}
	

	@Override
	protected String construir(String recibo) {
		boolean descuento = false;
		int position = 0;
		int len = 0;
		String voucher;
		
		// Set before any replacement, because eliminarVariables builds the tags it removes from
		// this prefix.
		this.idPayment = "@01";
		len = this.respuesta.length;
		voucher = recibo;
		
		
		
		// Eliminando posicion de memoria
		String posicionMemoria = "@C[10]";
		
		// Sizes the amount so it ends near column 33 of its line. With the tag at index 40 and the
		// previous newline at index 30, position becomes 10 and the width passed is 33 - 10 = 23.
		if((position = voucher.indexOf(posicionMemoria)) > 0){
			// posicion final del ultimo \n
			int posicionFinal =voucher.lastIndexOf(Util.NEWLINE, position);
			
			position -= posicionFinal;
			
			// Cambiando posicion de memoria por el monto
			voucher = Util.replace(voucher, posicionMemoria, 
					Util.stringFormat(sistema.getFormatoMonto().format(new Double(Double.parseDouble(this.monto))), 33 - position));
		}
		
		// Each length test makes sure the indices read inside it exist; a 19-element array allows
		// fields 16 and 17 but not 18.
		if (len > 18){
			// Agregando monto de descuento
			if (respuesta[16].equals("0")||respuesta[16].equals(NULO)){
				// agregando monto de descuento -1
				voucher = Util.replace(voucher, this.idPayment +"[17]", "");
				// agregando monto de descuento -1
				voucher = Util.replace(voucher, this.idPayment +"[18]","");
			}
			else{
				// agregando monto de descuento
				descuento = true;
				// The label is formatted at width 19 and then cut to its first 19 characters, so a
				// long percentage cannot widen the line.
				voucher = Util.replace(voucher, this.idPayment +"[17]", 
						Util.stringFormatRight("Dcto. (" + respuesta[16] + "%) Bs.", 19).substring(0,19));
				
				
				// Monto de descuento
				if (respuesta[17].equals(NULO))
					voucher = Util.replace(voucher, this.idPayment +"[18]", "");
				else
					voucher = Util.replace(voucher, this.idPayment +"[18]", 
							Util.stringFormat("-" + sistema.getFormatoMonto().format(Util.formatMonto(respuesta[17])), 13) + Util.NEWLINE);
			}
		}
		// Printed only when the discount step above set descuento and field 18 has a value.
		if (len > 19){
			// Agregando subtotal
			if (descuento && !respuesta[18].equals(NULO))
				voucher = Util.replace(voucher, this.idPayment +"[19]", 
							"Subtotal a Pagar Bs." + Util.stringFormat(sistema.getFormatoMonto().format(Util.formatMonto(respuesta[18])), 12) + Util.NEWLINE);
			else
				voucher = Util.replace(voucher, this.idPayment +"[19]", "");
		}
		if (len > 21){
			// Agregando monto de bono
			if (respuesta[19].equals("0")||respuesta[19].equals(NULO)||this.transcode.equals("0141")){
				// agregando monto de bono -1
				voucher = Util.replace(voucher, this.idPayment +"[20]", "");
				// agregando monto de bono -1
				voucher = Util.replace(voucher, this.idPayment +"[21]", "");
			}
			else{
				// agregando monto de bono
				voucher = Util.replace(voucher, this.idPayment +"[20]", 
						Util.stringFormatRight("Puntos (" + respuesta[19] + ") Bs.", 19).substring(0,19));
				
				
				// Monto de bono
				if (respuesta[20].equals(NULO))
					voucher = Util.replace(voucher, this.idPayment +"[21]", "");
				else
					voucher = Util.replace(voucher, this.idPayment +"[21]", 
							Util.stringFormat("-" + sistema.getFormatoMonto().format(Util.formatMonto(respuesta[20])), 13) + Util.NEWLINE);
			}
		}
		if (len > 22){
			// Agregando monto de premiado
			if (respuesta[21].equals("0")||respuesta[21].equals(NULO)||this.transcode.equals("0141"))
				voucher = Util.replace(voucher, this.idPayment +"[22]", "");
			else
				voucher = Util.replace(voucher, this.idPayment +"[22]", 
						"Monto Cupon Premio Bs. " + 
						Util.stringFormat(sistema.getFormatoMonto().format(Util.formatMonto(respuesta[21])), 9) + Util.NEWLINE);
		}
		// Under "0141" this line needs a discount; under any other transcode it prints whenever
		// field 22 has a value.
		if (len > 23){
			// Agregando monto de a pagar si existe descuento o bono
			if ((this.transcode.equals("0141") && !descuento) || respuesta[22].equals(NULO))
				voucher = Util.replace(voucher, this.idPayment +"[23]", "");
			else
				voucher = Util.replace(voucher, this.idPayment +"[23]", 
							Util.NEWLINE + "Monto a Pagar Bs.  " +
							Util.stringFormat(sistema.getFormatoMonto().format(Util.formatMonto(respuesta[22])), 13) + Util.NEWLINE);
		}
		
		if (len > 25){
			// Agregando Cupon
			if (respuesta[23].equals("0")||respuesta[23].equals(NULO)){
				// agregando monto de premio -1
				voucher = Util.replace(voucher, this.idPayment +"[24]", "");
				// agregando vencimiento de premio -1
				voucher = Util.replace(voucher, this.idPayment +"[25]", "");
			}
			else{
				// agregando monto de premio
				voucher = Util.replace(voucher, this.idPayment +"[24]", 
						"        \u00a1FELICITACIONES!"+Util.NEWLINE + Util.NEWLINE +
						"CUPON PREMIADO BS  " + 
						Util.stringFormat(sistema.getFormatoMonto().format(Util.formatMonto(respuesta[23])), 13) + Util.NEWLINE + 
						"CAMBIELO EN ESTE COMERCIO" + Util.NEWLINE);
				
				// Vencimiento de premio
				if (respuesta[24].equals(NULO))
					voucher = Util.replace(voucher, this.idPayment +"[25]", "");
				else
					voucher = Util.replace(voucher, this.idPayment +"[25]", 
							"VENCE " + respuesta[24] + Util.NEWLINE);
			}
		}
		// Here "0" is printed as is; only NULO blanks the points line.
		if (len > 26){
			// certificado de puntos
			if (respuesta[25].equals(NULO)){
				voucher = Util.replace(voucher, this.idPayment +"[26]", "");
			}
			else{
				voucher = Util.replace(voucher, this.idPayment +"[26]", 
						"PUNTOS DISPONIBLES     " + respuesta[25] + Util.NEWLINE);
			}
		}
		
		// The extra text is put on a new line after Util.formatMsg with "_", width 32 and 'R'.
		if (len > 27){
			if (respuesta[26].equals("0")||respuesta[26].equals(NULO))
				voucher = Util.replace(voucher, this.idPayment +"[27]", "");
			else
				// agregando informacion adicional
				voucher = Util.replace(voucher, this.idPayment +"[27]", 
									   Util.NEWLINE + Util.formatMsg(respuesta[26], "_", 32, 'R'));
		}
		
		// eliminando todos los identificadores de impresion
		voucher = this.eliminarVariables(voucher);
		
		return voucher;
	}
	
	
	/**
	 * Does not rebuild the voucher; only the constructor calls construir.
	 */
	public void setMonto(String monto) {
		this.monto = monto;
	}
}
