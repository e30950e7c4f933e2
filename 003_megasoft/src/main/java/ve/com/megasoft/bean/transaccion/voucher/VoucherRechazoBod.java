/*
 * Runs only the base setup and returns reciboComercio as it stands; its construir takes an extra
 * titulo argument, so it overloads rather than overrides the base method.
 */
package ve.com.megasoft.bean.transaccion.voucher;

import ve.com.megasoft.bean.Iso8583;
import ve.com.megasoft.bean.Mensaje;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;

public class VoucherRechazoBod extends VoucherRechazo {


	 public String construir(int detalle, Iso8583 respuesta, Sistema sistConfiguracion, Mensaje mensaje, String titulo) throws VPosException {
		super.construir(detalle, respuesta, sistConfiguracion, mensaje);

		return reciboComercio;
	}

}
