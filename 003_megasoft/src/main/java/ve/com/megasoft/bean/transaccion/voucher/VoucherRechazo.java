/*
 * Base for rejected-transaction receipts. construir stores the response, configuration and
 * message, picks the RIF and sets the default failure labels. Subclasses then append their lines
 * to reciboComercio and call descripcionRespuesta to add the failure text. reciboComercio is only
 * ever appended to, so a second construir call on the same instance adds to the earlier receipt.
 */
package ve.com.megasoft.bean.transaccion.voucher;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import ve.com.megasoft.bean.Iso8583;
import ve.com.megasoft.bean.Mensaje;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

public abstract class VoucherRechazo {
	protected Sistema sistConfiguracion;
	protected Iso8583 respuesta;
	protected Mensaje mensaje;

	protected String titulo;

	protected String descError = "";
	protected String reciboComercio = "";

	protected Format fecha = new SimpleDateFormat("dd/MM/yyyy");
	protected Format hora  = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Set when the instance is created, so every receipt built from it prints that same date and
	 * time.
	 */
	protected Date today   = new Date();

	protected String textoRespuesta = "";

	protected String rifVtid = "";

	protected String textoFallida;
	protected String simboloFallida;

	protected String respCode;

	public String construir(int detalle, Iso8583 respuesta, Sistema sistConfiguracion, Mensaje mensaje) throws VPosException {
		this.sistConfiguracion = sistConfiguracion;
		this.respuesta = respuesta;
		this.respCode = respuesta.getRespCode();

		titulo = "        RECIBO DE COMPRA";
		textoFallida = "TRANSACCION FALLIDA";
		simboloFallida = ":"+Util.NEWLINE;

		this.mensaje = (mensaje == null)? new Mensaje():mensaje;

		// When isActivada is true, the RIF is looked up by the response's terminal id; otherwise
		// the single configured RIF is used.
		rifVtid = (sistConfiguracion.isActivada())? sistConfiguracion.getRif(respuesta.getVtid()):sistConfiguracion.getRif();

		return "";
	}

	protected void descripcionRespuesta(int detalle, int tipo) {
		if (tipo == 1) {
			// The first lookup uses the acquirer and transcode joined as the key, e.g. acquirer
			// "2" and transcode "10" give "210". An empty or "0" acquirer, or an empty result,
			// falls back to the "codretorno" table.
			if (respuesta.getAcquirer().equals("") || respuesta.getAcquirer().equals("0") || ( descError = sistConfiguracion.getCodRetorno(""+respuesta.getAcquirer()+mensaje.getTranscode(), respuesta.getRespCode()) ).equals(""))
				descError = sistConfiguracion.getCodRetorno("codretorno", respuesta.getRespCode());
		} else {
			descError = Util.replace(respuesta.getDescRespuesta(), "_"," ");
		}

		textoRespuesta = descError;

		// Codigo de respuesta
		reciboComercio+= textoFallida;

		// With detalle 1 the separator and description are added, or "Codigo no definido" when no
		// description was found; any other value prints only the failure label.
		if (detalle == 1) {
			reciboComercio+=simboloFallida;

			// Descripcion del error.
			reciboComercio+=(!descError.equals(""))?Util.formatMsg(descError, " ", 32, 'L'):"Codigo no definido";
		}

		reciboComercio+=Util.NEWLINE+Util.NEWLINE;

	}

	public String getTextoRespuesta() {
		return textoRespuesta;
	}
}
