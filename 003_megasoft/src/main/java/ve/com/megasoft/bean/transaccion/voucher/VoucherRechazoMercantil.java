/*
 * Rejection receipt variant limited to the base setup; it appends nothing itself, so
 * reciboComercio comes back empty on a fresh instance.
 */
package ve.com.megasoft.bean.transaccion.voucher;

import ve.com.megasoft.bean.Iso8583;
import ve.com.megasoft.bean.Mensaje;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;

public class VoucherRechazoMercantil extends VoucherRechazo {


	@Override
	public String construir(int detalle, Iso8583 respuesta, Sistema sistConfiguracion, Mensaje mensaje) throws VPosException {
		super.construir(detalle, respuesta, sistConfiguracion, mensaje);

		return reciboComercio;

	}
}
