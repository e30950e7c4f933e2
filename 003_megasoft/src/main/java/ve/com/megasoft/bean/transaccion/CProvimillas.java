/*
 * Runs a ProviMillas credit sale (transaction code 142) on top of Credito, adding a discount
 * percentage and payment type. preProceso asks ConsultaProvimillas for the percentage and tipoProv
 * after the base checks; preEnvio caps the percentage with the caller's limit and adds MedioPago
 * and Porc_Desc to the request Credito built; postEnvio and postProceso turn the returned
 * difference amount into remaining balance and discount figures.
 */
package ve.com.megasoft.bean.transaccion;

import java.math.BigInteger;
import java.text.DecimalFormat;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.OwnOptionPane;
import ve.com.megasoft.util.Util;

public class CProvimillas extends Credito {
	protected String tipoProv = "0";
	/**
	 * Discount percentage from the ProviMillas query, possibly lowered by porcentajeExterno.
	 */
	protected int porcentaje = 0;
	/**
	 * Caller's cap on the percentage; -1 means no cap.
	 */
	protected int porcentajeExterno = 0;
	protected boolean pagarMismaTarjeta;

	public CProvimillas(String vtId, int numseq, String amount, String cvv2, String cedula, String authId, Banda banda,
			Sistema sistConfiguracion, String mode, Pinpad tarjeta, int porcentajeExterno,
			boolean pagarMismaTarjeta) throws VPosException {
		super(vtId, numseq, amount, cvv2, cedula, authId, banda, sistConfiguracion, "", mode, tarjeta);

		transCode = 142;
		tipoTxn = "08";
		descTxn = "";
		authName = "P-ProviMillas";
		this.porcentajeExterno = porcentajeExterno;
		this.pagarMismaTarjeta = pagarMismaTarjeta;

	}

	protected void preProceso() throws VPosException {
		VPos.logVPos.logMessage("preProceso: Entrada", getClass().toString(), "preProceso", 1);
		super.preProceso();
		ConsultaProvimillas consulta = new ConsultaProvimillas(vtId, sistConfiguracion, track1, track2, amount, cedula,
				cvv2, pinBlock, "3", this.banda, tarjeta, pagarMismaTarjeta);
		consulta.procesar();
		this.porcentaje = consulta.getPorcentaje();
		this.tipoProv = consulta.getTipoProv();

		VPos.logVPos.logMessage("preProceso: Salida", getClass().toString(), "preProceso", 1);

	}

	protected void preEnvio() throws VPosException {
		super.preEnvio();
		// Example: query gives 20 and cap 10, so 10 is sent; cap 30 or -1 keeps 20.
		if ((porcentajeExterno != -1) && (porcentajeExterno < this.porcentaje)) {
			this.porcentaje = porcentajeExterno;
		}
		mensajeReg.setNombrePrograma("ProviMillas");
		iso = mensajeIso.getIsoCmd();

		iso.addField("MedioPago", this.tipoProv);
		iso.addField("Porc_Desc", this.porcentaje);
		mensajeIso.setIsoCmd(iso);
		// The request is rebuilt because Credito's preEnvio already produced one without these
		// fields.
		reqMessage = mensajeIso.getRequest();
	}

	protected void postEnvio() throws VPosException {
		super.postEnvio();

		VPos.logVPos.logMessage("postEnvio CProvimillas: Entrada", getClass().toString(), "postEnvio",
				1);

		// Approved with tipoProv "99": if formatMonto gives 100.0 for amount and 40.0 for the
		// difference, amount becomes "60.00" and 40.0 is shown as pending balance when message
		// boxes are on.
		if (respCode.equals("00") && tipoProv.equals("99")) {
			DecimalFormat df = new DecimalFormat("#.00#");
			Double montoTxn = Util.formatMonto(mensajeIso.getMontoDiferencia());
			double montoCancelado = Util.formatMonto(amount) - montoTxn;
			amount = df.format(montoCancelado);
			if (Sistema.isMessageBox()) {
				OwnOptionPane.showMessageDialog(null, "SALDO PENDIENTE POR CANCELAR :  " + montoTxn + " BS.", "VPOS",
						1);
			}

		}

		VPos.logVPos.logMessage("postEnvio CProvimillas: Salida", getClass().toString(), "postEnvio",
				1);
	}

	protected void postProceso() throws VPosException {
		super.postProceso();
		// For tipoProv "99" the registered difference is "0.00", otherwise the formatted
		// difference; the discount is amount minus the difference, both parsed by BigInteger as
		// whole-number strings.
		mensajeReg.setMontoDiferencia(tipoProv.equals("99") ? "0.00"
				: Util.formatMonto(mensajeIso.getMontoDiferencia()).toString());
		BigInteger descuento = new BigInteger(amount).subtract(new BigInteger(mensajeIso.getMontoDiferencia()));
		mensajeReg.setMontoDescuento(Util.formatMonto(descuento.toString()).toString());
	}
}
