/*
 * Builds an adjustment that adds an amount to an earlier transaction, found by its sequence number
 * in the terminal's control file. preProceso locates the original record and replaces amount with
 * the sum. preEnvio then reverses any pending transaction, takes a new sequence number and sends
 * the total with the original sequence in SeqNumX. registrarMontoTxn logs the adjustment in the
 * .adj file and removes the original sequence from the consumption list in the .cons file.
 */
package ve.com.megasoft.bean.transaccion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;

import ve.com.megasoft.bean.Mensaje;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.IniFile;
import ve.com.megasoft.util.Util;

public class Ajuste extends Financiera {
	/**
	 * Sequence number of the transaction being adjusted, taken from the constructor's numseq.
	 */
	protected int seqOrig;

	protected String nroTarjeta = "";

	protected String tipoTarjeta = "";

	/**
	 * Amount of the original transaction as read from its control record, also written to the .adj
	 * line.
	 */
	protected String montoConsumo = "";

	public Ajuste(String vtId, int numseq, String amount,
			Sistema sistConfiguracion) throws VPosException {
		super(vtId, numseq, amount, "", sistConfiguracion);
		this.transCode = 181;
		this.seqOrig = numseq;
		this.tipoTxn = "29";
		this.descTxn = "Ajuste";
	}

	protected void preEnvio() throws VPosException {
		if (!this.validar())
			throw new VPosException("GA");
		// preProceso must run before the Mensaje is filled, because it sets nroTarjeta and
		// tipoTarjeta from the control record.
		preProceso();
		this.mensajeReg = new Mensaje();
		this.mensajeReg.setPan(nroTarjeta);
		this.mensajeReg.setCuentaSinEnm(Util.encode(nroTarjeta));
		this.mensajeReg.setSecOrig(String.valueOf(seqOrig));
		this.mensajeReg.setTipoTarjeta(tipoTarjeta);
		this.reversarPrevia();
		this.numSeq = this.obtenerSecuencia(this.vtId, 0);
		this.iso = mensajeIso.getIsoCmd();
		this.iso = mensajeIso.agregarInfoTranscode(transCode, this.iso,
				this.descTxn, sistConfiguracion.getRutaConf(), Sistema
						.getVersionApp());
		this.iso.addField("SeqNum", this.numSeq);
		this.iso.addField("vtid", vtId);
		this.iso.addField("Ib003", this.tipoTxn + "3000");
		this.iso.addField("b004", this.amount);
		this.iso.addField("SeqNumX", seqOrig);
		this.mensajeIso.setIsoCmd(iso);
		this.reqMessage = this.mensajeIso.getRequest();

	}

	protected void preProceso() throws VPosException {
		super.preProceso();
		DecimalFormat df = new DecimalFormat("#.00#");
		String file = sistConfiguracion.getPath();
		String registro = null;
		boolean found = false;

		// An activated configuration keeps its per-terminal files under a vtId subdirectory.
		if (sistConfiguracion.isActivada())
			file += vtId + File.separator;
		file += "archivosControl" + File.separator + vtId + ".txt";

		BufferedReader in = null;

		try {
			in = new BufferedReader(new FileReader(file));

			registro = in.readLine();

			// Stops at the first record whose tag 8 equals seqOrig and whose tag 1 is "136". If no
			// record matches, or any read error occurs, the method throws "GA".
			while (registro != null && found == false) {
				if (Util.tagMessage(registro, "8").equals(
						String.valueOf(seqOrig))
						&& Util.tagMessage(registro, "1").equals("136")) {
					found = true;
					montoConsumo = Util.tagMessage(registro, "5");
					String montoAux = Util.replace(montoConsumo, ".", "");
					montoAux = Util.replace(montoAux, ",", "");
					// The new amount is this adjustment plus the original amount, both passed
					// through Util.formatMonto.
					double total = Util.formatMonto(this.amount)
							+ Util.formatMonto(montoAux);
					// The pattern gives at least two decimals, and both separators are stripped
					// afterwards. For example, a total of 150.0 formats as "150.00" and is sent as
					// "15000".
					amount = df.format(total);
					amount = Util.replace(amount, ".", "");
					amount = Util.replace(amount, ",", "");
					nroTarjeta = Util.decode(Util.tagMessage(registro, "6"));
					tipoTarjeta = Util.tagMessage(registro, "16");
					idMesero = Util.tagMessage(registro, "28");
				}
				registro = in.readLine();
			}

			if (!found)
				throw new VPosException("GA");

		} catch (IOException e) {
			throw new VPosException("GA");
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.getMessage();
			}
		}
	}

	protected void registrarMontoTxn() throws VPosException {
		super.registrarMontoTxn();

		BufferedWriter out = null;

		try {
			out = new BufferedWriter(new FileWriter(fileBase + ".adj", true));

			String registro = seqOrig + "|" + montoConsumo + "|" + numSeq
					+ Util.NEWLINE;

			out.write(registro);

			IniFile consumoConf = new IniFile(fileBase + ".cons");
			registro = consumoConf.getString("consumos", "seqs", "");
			// Each entry in seqs must end with "|" to be found. Prefixing "|" lets the first entry
			// match too, and the index found in the prefixed string equals the entry's start in
			// the original. With seqs "12|15|20|" and seqOrig 15, index is 3, index1 is 5, and the
			// list becomes "12|20|".
			int index = ("|" + registro).indexOf("|" + String.valueOf(seqOrig) + "|");
			int index1 = registro.indexOf("|", index);

			if (index >= 0) {
				registro = registro.substring(0, index)
						+ registro.substring(index1 + 1);
				consumoConf.setString("consumos", "seqs", registro);
				consumoConf.flush();
			}

		} catch (IOException e) {
			throw new VPosException("ED");
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.getMessage();
			}
		}
	}

	protected boolean validar() throws VPosException {
		boolean retorno = true;
		// Only an amount that still parses as a number after removing "." and "," passes, and the
		// stripped value replaces amount.
		this.amount = Util.replace(this.amount, ".", "");
		this.amount = Util.replace(this.amount, ",", "");
		try {
			Double.parseDouble(this.amount);
		} catch (NumberFormatException e) {
			retorno = false;
		}

		return retorno;
	}

}
