/*
 * Builds the generic rejection receipt: a header from the configuration, the RIF, date and time,
 * terminal id, and the failure line with the response code, followed by the description from
 * descripcionRespuesta.
 */
package ve.com.megasoft.bean.transaccion.voucher;

import ve.com.megasoft.bean.Iso8583;
import ve.com.megasoft.bean.Mensaje;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

public class VoucherRechazoDefault extends VoucherRechazo{

	@Override
	public String construir(int detalle, Iso8583 respuesta, Sistema sistConfiguracion, Mensaje mensaje) throws VPosException {
		super.construir(detalle, respuesta, sistConfiguracion, mensaje);

		// Cleared so that descripcionRespuesta does not repeat the failure label that is already
		// written below.
		textoFallida = "";
		simboloFallida = "";

		reciboComercio+= 	"        RECIBO DE COMPRA"+Util.NEWLINE+Util.NEWLINE+
							sistConfiguracion.getEncabezado1()+Util.NEWLINE+
							sistConfiguracion.getLocalidad()+Util.NEWLINE+
							Util.NEWLINE+
							"RIF     : "+rifVtid+Util.NEWLINE+
							"FECHA   : "+fecha.format(today)+" "+hora.format(today)+Util.NEWLINE;

		String vtid = respuesta.getVtid();
		// A null vtid leaves just a line break; otherwise vtid is followed by a blank line.
		vtid = (vtid == null)? Util.NEWLINE:vtid+Util.NEWLINE+Util.NEWLINE;

		// The colon and line break are added only when respCode is non-empty.
		reciboComercio+=vtid+
						"TRANSACCION FALLIDA"+((respCode.equals(""))?"":":"+Util.NEWLINE)+
						respCode+Util.NEWLINE;


		descripcionRespuesta(detalle, 1);

		return reciboComercio;

	}
}
