/*
 * Fills a receipt template for payment prefix "@04" from the host response fields. The amount
 * string replaces "@C[10]", aligned by its column on the line. Fields 16 to 26 fill tags "@04[17]"
 * to "@04[27]" (tag number = index + 1); NULO, and on most lines "0", empties the tag instead.
 * Transcode "0145" removes the points and prize lines and keeps the amount to pay only when a
 * discount applied. Finally eliminarVariables strips every "@04[NN]" tag still left.
 */
package ve.com.megasoft.bean.transaccion.voucher;

import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.util.Util;

public class P04 extends PaymentVoucher {

private String monto;
	
	
	public P04(String voucherOriginal, String[] respuesta, Sistema sistema, String transcode, String monto) {
		super(voucherOriginal, respuesta, sistema, transcode);
		this.monto = monto;
		
		// Must follow the monto assignment; the built text is stored in voucher for getVoucher.
		this.voucher = this.construir(voucherOriginal);
	}
	

	@Override
	protected String construir(String recibo) {
		boolean descuento = false;
		int position = 0;
		int len = 0;
		String voucher;
		
		// Must be set first: every tag below and the final cleanup use this prefix.
		this.idPayment = "@04";
		len = this.respuesta.length;
		voucher = recibo;
		
		// Eliminando posicion de memoria
		String posicionMemoria = "@C[10]";
		
		// Width is 33 minus the tag's column. For example, a tag at index 55 with the last newline
		// at index 50 gives column 5 and width 28.
		if((position = voucher.indexOf(posicionMemoria)) > 0){
			// posicion final del ultimo \n
			int posicionFinal =voucher.lastIndexOf(Util.NEWLINE, position);
			
			position -= posicionFinal;
			
			// Cambiando posicion de memoria por el monto
			voucher = Util.replace(voucher, posicionMemoria, 
					Util.stringFormat(sistema.getFormatoMonto().format(new Double(Double.parseDouble(this.monto))), 33 - position));
		}
		
		// The length guards run from the lowest field up; with 20 elements, only the discount and
		// subtotal blocks read the array.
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
				// The percentage label is formatted at width 19 and trimmed to 19 characters so
				// the amount that follows keeps its column.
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
		// Depends on descuento from the block above, so the two blocks must stay in this order.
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
			if (respuesta[19].equals("0")||respuesta[19].equals(NULO)||this.transcode.equals("0145")){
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
			if (respuesta[21].equals("0")||respuesta[21].equals(NULO)||this.transcode.equals("0145"))
				voucher = Util.replace(voucher, this.idPayment +"[22]", "");
			else
				voucher = Util.replace(voucher, this.idPayment +"[22]", 
						"Monto Cupon Premio Bs. " + 
						Util.stringFormat(sistema.getFormatoMonto().format(Util.formatMonto(respuesta[21])), 9) + Util.NEWLINE);
		}
		// Under "0145" the amount to pay prints only after a discount; under other transcodes it
		// needs only field 22.
		if (len > 23){
			// Agregando monto de a pagar si existe descuento o bono
			if ((this.transcode.equals("0145") && !descuento) || respuesta[22].equals(NULO))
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
		// Only NULO suppresses this line; a "0" value is printed.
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
		
		// Field 26 is wrapped by Util.formatMsg with "_", 32 and 'R' and preceded by a newline.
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
	
}
