/*
 * Builds the receipt for an EMV transaction declined by the card. The card's response code
 * replaces the host's, then the generic header and failure lines are written and the description
 * is appended. A dump of EMV tags read from Banda closes the receipt, with the PAN masked by
 * getNumeroTarjeta.
 */
package ve.com.megasoft.bean.transaccion.voucher;

import java.util.Arrays;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Iso8583;
import ve.com.megasoft.bean.Mensaje;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

public class VoucherRechazoEMV extends VoucherRechazo {

	public String construir(int detalle, Iso8583 respuesta, Sistema sistConfiguracion, Mensaje mensaje, Banda banda, String codRespuesta) throws VPosException {

		super.construir(detalle, respuesta, sistConfiguracion, mensaje);

		// super.construir copied respCode from respuesta before the card's code was passed in, so
		// both are replaced here, ahead of descripcionRespuesta, which reads
		// respuesta.getRespCode().
		this.respuesta.setRespCode(codRespuesta);
		this.respCode = codRespuesta;

		textoFallida = "";
		simboloFallida = "";
		
 		reciboComercio+= 	"        RECIBO DE COMPRA"+Util.NEWLINE+Util.NEWLINE+
							sistConfiguracion.getEncabezado1()+Util.NEWLINE+
							sistConfiguracion.getLocalidad()+Util.NEWLINE+
							Util.NEWLINE+
							"RIF     : "+rifVtid+Util.NEWLINE+
							"FECHA   : "+fecha.format(today)+" "+hora.format(today)+Util.NEWLINE;

		String vtid = respuesta.getVtid();
		vtid = (vtid == null)? Util.NEWLINE:vtid+Util.NEWLINE+Util.NEWLINE;
		
		// Unlike the default receipt, the looked-up code text ends without a line break, so the
		// output of descripcionRespuesta follows it directly.
		reciboComercio+=vtid+
						"TRANSACCION FALLIDA"+Util.NEWLINE+
						"NEGADA POR LA TARJETA"+((respCode.equals(""))?"":":"+Util.NEWLINE)+
						sistConfiguracion.getCodRetorno("codretorno", codRespuesta);

		descripcionRespuesta(detalle, 1);
		
		// Two-character tags are printed padded to four characters with leading zeros, e.g.
		// element "95" appears as "0095"; 5A prints the masked PAN instead of its raw value.
		reciboComercio += "9F26: "+banda.getElementValue("9F26")+Util.NEWLINE+ //Application Cryptogram
						  "9F27: "+banda.getElementValue("9F27")+Util.NEWLINE+ //Cryptogram Information Data
						  "9F10: "+banda.getElementValue("9F10")+Util.NEWLINE+ //Issuer Application Data
						  "9F37: "+banda.getElementValue("9F37")+Util.NEWLINE+ //Unpredictable Number
						  "9F36: "+banda.getElementValue("9F36")+Util.NEWLINE+ //Application Transaction Counter
				  		  "0095: "+banda.getElementValue("95")+Util.NEWLINE+   //Terminal Verification Results
 						  "009A: "+banda.getElementValue("9A")+Util.NEWLINE+   //Transaction Date
						  "009C: "+banda.getElementValue("9C")+Util.NEWLINE+   //Transaction Type
						  "9F02: "+banda.getElementValue("9F02")+Util.NEWLINE+ //Amount Authorized
						  "5F2A: "+banda.getElementValue("5F2A")+Util.NEWLINE+ //Transaction Currency Code
						  "0082: "+banda.getElementValue("82")+Util.NEWLINE+   //Application Interchange Profile
						  "005A: "+getNumeroTarjeta(banda.getPan(), banda.getTipoTarjeta())+Util.NEWLINE+ //Masked PAN
						  "9F1A: "+banda.getElementValue("9F1A")+Util.NEWLINE+ //Terminal Country Code
						  "9F34: "+banda.getElementValue("9F34")+Util.NEWLINE+ //Cardholder Verification Method Results
						  "9F03: "+banda.getElementValue("9F03")+Util.NEWLINE+ //Amount Other
						  "5F34: "+banda.getElementValue("5F34")+Util.NEWLINE+ //PAN Sequence Number
						  Util.NEWLINE;

		return reciboComercio;

	}

	/**
	 * Keeps the first cantDigitosInicio digits and the last (maximo minus that count), starring
	 * the rest. A 16-digit PAN of another type keeps 6 and 4 with six stars; type 'P' with 19
	 * digits keeps 8 and 4 with seven stars. A null PAN returns an empty string.
	 */
	private String getNumeroTarjeta(String numeroTarjeta, char tipoTarjeta) {
		int maximo = 10;
		int cantDigitosInicio = 6;

 		if (tipoTarjeta == 'P'){
 			cantDigitosInicio = 8;
 			maximo =12;
 		}

 		if (numeroTarjeta == null){
 			numeroTarjeta = "";
 			tipoTarjeta = '0';
 		}

		if (!numeroTarjeta.equals("")) {
			int len = 0;

			// At or below maximo no stars are added and maximo becomes the length, so the PAN
			// comes back unchanged, e.g. 8 digits of a non-'P' type.
			if (numeroTarjeta.length() > maximo) {
				len = numeroTarjeta.length() - maximo;
			} else {
				len = 0;
				maximo = numeroTarjeta.length();
			}

			char[] complemento = new char[len];

			Arrays.fill(complemento, '*');

			numeroTarjeta = numeroTarjeta.substring(0,cantDigitosInicio)+
							new String(complemento)+
							numeroTarjeta.substring(len+cantDigitosInicio,len+maximo);
		}

		return numeroTarjeta;
	}
}
