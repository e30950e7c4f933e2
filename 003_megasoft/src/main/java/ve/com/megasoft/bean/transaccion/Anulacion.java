/*
 * Voids an earlier financial transaction (transaction code 163) by finding its record in the
 * terminal's control file, checking the card against it and sending a void request. preEnvio
 * drives the flow: preProceso finds the original record by sequence number and rebuilds the
 * register message, then validar and reversarPrevia run, a fresh sequence number is taken and the
 * ISO request gets card data chosen by the entry mode. solicitarPIN and solicitarOnlineCVMPinBlock
 * read key data shared through the Sistema configuration and clear it after use. postEnvio drops
 * the voided sequence from the .cons list when the original had transcode 136, and postEnvioEMV
 * asks the pinpad for card removal.
 */
package ve.com.megasoft.bean.transaccion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Mensaje;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.PinpadException;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.IniFile;
import ve.com.megasoft.util.Util;

import zenbeMex.XMLMessage;

public class Anulacion extends Financiera{
	/**
	 * Sequence number of the transaction being voided, kept as text; it stays fixed while numSeq
	 * is later replaced by a new sequence, and is sent as SeqNumX.
	 */
	protected String	seqOrig;
	protected String 	cvv2;
	protected String 	pan = "";
	/**
	 * Last four card digits typed by the operator; compared with the end of pan when additional
	 * data is enabled.
	 */
	protected String	digitosChequeo;
	/**
	 * The value "0" means there is no track 1 and makes preEnvio drop bitmap field 45.
	 */
	protected String	track1;
	/**
	 * In modes other than 0, 5 and 8 this holds PAN and expiry joined by '_', which preEnvio
	 * splits apart.
	 */
	protected String	track2;
	protected String 	expiracion = "";
	protected char		tipoTarjeta;
	protected Pinpad 	tarjeta = null;
	protected Banda		banda = null;
	protected String	cardName;
	/**
	 * "0" marks that no PIN block was captured; any other value is sent as field 52.
	 */
	protected String	pinBlock = "0";
		
			
	/**
	 * Card-present variant: copies PAN, tracks, card type and expiry from the card data and keeps
	 * banda only when one is given.
	 */
	public Anulacion(String vtId, int numseq, String amount, String cedula, String cvv2, Banda banda, Sistema sistConfiguracion, String digitosChequeo, Pinpad tarjeta, String mode) throws VPosException { 
		super(vtId, numseq, amount, cedula, sistConfiguracion);
		transCode = 163;
		tipoTxn = "80";
		seqOrig = new Integer(numseq).toString();
		this.cvv2 = cvv2;
		this.digitosChequeo  = digitosChequeo;
		this.tarjeta = tarjeta;
		this.mode = mode;
		if (banda != null){
			pan = banda.getPan();
			tipoTarjeta = banda.getTipoTarjeta();
			track2 = banda.getTrack2();
			track1 = banda.getTrack1();
			expiracion = banda.getFechaVenc();
			this.banda = banda;
		}

		// The card's read method overrides the caller's mode: an EMV read forces entry mode "5", a
		// fallback read forces "8"; otherwise the mode passed in stays.
		if (this.banda != null && this.banda.isEmvRead())
		{
			this.mode = "5";
		}
		else if (this.banda != null && this.banda.isFallback())
		{
			this.mode = "8";
		}	
	}
	
	/**
	 * Variant taking a PAN instead of a Banda, so banda, track1 and track2 are left null.
	 */
	public Anulacion(String vtId, int numseq, String amount, String cedula, String cvv2, String pan, Sistema sistConfiguracion, String mode, String digitosChequeo) throws VPosException {
		super(vtId, numseq, amount, cedula, sistConfiguracion);
		transCode = 163;
		tipoTxn = "80";
		seqOrig = new Integer(numseq).toString();
		this.cvv2 = cvv2;
		this.pan = pan;
		this.mode = mode;
		this.digitosChequeo  = digitosChequeo;
	}	
	
	/**
	 * Fills amount, idMesero, cardName, tipo and mensajeReg from the matching control record, and
	 * ends with error GA when no record matches or the file can't be read.
	 */
	protected void preProceso() throws VPosException {	
		super.preProceso();
		String file = sistConfiguracion.getPath();
		String tag = "8";
		boolean found = false;			
		
		if(sistConfiguracion.isActivada()) {
			// Activated configurations keep one subdirectory per terminal, so the path becomes
			// <path><vtId>/archivosControl/<vtId>.txt.
			file += vtId + File.separator;
		}		
		
		file += "archivosControl" + File.separator + vtId + ".txt";

		// Si encontramos el sellado de la transaccion, creamos el mensaje de transaccion.
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));
			String registro;
			// The loop stops after the first match; resetting found after an adjustment lets it go
			// on from the next line with the new tag.
			while ((registro = in.readLine()) != null && !found) {
				if( Util.tagMessage(registro, tag).equals(seqOrig)) {
					found = true;
					// The void uses the amount stored with the original, replacing the one given
					// to the constructor.
					amount = Util.tagMessage(registro, "5");
					
					String transcode = Util.tagMessage(registro, "1");
					idMesero = Util.tagMessage(registro, "28"); // idMesero
					// Si es un ajuste realizado anteriormente, se busca por el tag 9.
					if(transcode.equals("136")) {
						// When the sequence is listed in the .adj file, matching switches from tag
						// 8 to tag 9 and only lines after this one are checked, so the void
						// targets a later record whose tag 9 equals seqOrig.
						Map ajuste = new HashMap();
						Util.initArchivo(file + ".adj", ajuste);
						if(ajuste.containsKey(seqOrig)) {
							tag = "9";
							found = false;
						}
					}
					if(found) {
						// Salvo el transcode 131, validamos el PAN.
						if (!transcode.equals("131")) {
							if(pan.equals("")) {
								throw new VPosException("MJ");
							}
							// The stored tag 3 must match obtenerPan of the given PAN; a mismatch
							// also clears numSeq before error MJ.
							if(!Util.tagMessage(registro, "3").equals(obtenerPan(pan))) {
								numSeq = 0;
								throw new VPosException("MJ");
							}
							
							// With additional data enabled the typed digits must equal the PAN's
							// last four, e.g. a PAN ending in 1234 needs digitosChequeo "1234",
							// else error MI; a PIN block is then requested when the card asks for
							// one.
							if(sistConfiguracion.isDatosAdicionales()) {
								if(!digitosChequeo.equals(pan.substring(pan.length()-4))) {
									throw new VPosException("MI");
								}
								if (banda.isEmvRead()) {
									if (banda.isPinblockSwipe()) {
										pinBlock = solicitarPIN();
									}
								} else if (banda.isPinblockSwipe()) {
									pinBlock = solicitarPIN();
								}
							}
						}
						cardName = Util.tagMessage(registro, "4");
						// The register message gets the decoded tag 3 as PAN, while expiry comes
						// from the card, not from the record.
						mensajeReg = new Mensaje(
								Util.decode(Util.tagMessage(registro, "3")),	//pan
								Util.tagMessage(registro, "6"),
								seqOrig,
								Util.tagMessage(registro,"10"),
								expiracion,							// Fecha de expiracion
								Util.tagMessage(registro,"1"),
								Util.tagMessage(registro,"16"),
								Util.tagMessage(registro,"17"),
								Util.tagMessage(registro,"18"),
								Util.tagMessage(registro,"19"),
								Util.tagMessage(registro,"20")
								);
						tipo = Util.tagMessage(registro,"7");
					}
				}
			}

			// Also covers an adjustment whose tag 9 record never appears after it.
			if (!found){
				numSeq = 0;
				throw new VPosException("GA");
			}
		}
		catch (IOException e) {
			numSeq = 0;
			throw new VPosException("GA");
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Builds the void request; preProceso must run first because it sets amount and mensajeReg,
	 * and the new numSeq is taken only after reversarPrevia, with any failure there resetting
	 * numSeq to 0 and rethrowing the same message.
	 */
	protected void preEnvio() throws VPosException {
		// Ejecutamos el preProceso para verificar la informacion.
		preProceso();
		// Validamos los datos de la transaccion, incluyendo la CID.
		if(!validar()) {
			numSeq = 0;
			throw new VPosException("GA");
		}
		// Reenviamos posibles transacciones no procesadas.
		
		try {
			reversarPrevia();
			numSeq = obtenerSecuencia(vtId, 0);
		} catch (VPosException e) {
			numSeq = 0;
			throw new VPosException(e.getMessage());
		}
		
		// Obtenemos los datos de PinPadIso.
		iso  = mensajeIso.getIsoCmd();
		iso = mensajeIso.agregarInfoTranscode(transCode, iso, "Anulacion", sistConfiguracion.getRutaConf(), Sistema.getVersionApp());
		iso.addField("SeqNum",   numSeq);
		iso.addField("vtid",	 vtId);
		iso.addField("Ib003",	 tipoTxn+"0000");
		iso.addField("SeqNumX",	 seqOrig);
		iso.addField("Ib022",	 mode);
		iso.addField("CID",		 cedula);
		iso.addField("CVV2",	 cvv2);
		
		// Modes 0, 8 and 5 carry track 2 as field 35 and, when present, track 1 as field 45.
		if(mode.equals("0") || mode.equals("8") || mode.equals("5")) {
			iso.addField("b035",	track2);
			if(track1.equals("0")){
				// Each bitmap edit reads the current PrimaryBitmap and stores the edited copy, so
				// successive edits accumulate.
				iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField(iso.getString("PrimaryBitmap"), 45));
			} else {
				iso.addField("b045", track1);
			}			
		} else {
			// Se envian PAN y vencimiento en lugar de los tracks.
			iso.addField("PrimaryBitmap", XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 2));
			iso.addField("PrimaryBitmap", XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 14));
			iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField(iso.getString("PrimaryBitmap"), 35));
			iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField(iso.getString("PrimaryBitmap"), 45));

			// Colocamos los valores que corresponden a la transaccion.
			iso.addField("b002",	track2.substring(0, track2.indexOf('_')));
			iso.addField("b014",	track2.substring(track2.indexOf('_')+1));
		}
		// Se agrega el PinBlock si hubo en la transaccion.
		if (!pinBlock.equals("0")) {
			iso.addField("PrimaryBitmap", XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 52));
			iso.addField("b052",	pinBlock);
		}	
		// An EMV read drops field 45 and private bitmap field 8, even when track 1 was added
		// above.
		if (banda.isEmvRead())
		{
			iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField(iso.getString("PrimaryBitmap"), 45));
			iso.addField("requestPrivateBmp", XMLMessage.removeBitmapField(iso.getString("requestPrivateBmp"), 8));
		}			
		
		
		// The edited command must be stored back before getRequest so the request reflects it.
		mensajeIso.setIsoCmd(iso);
		reqMessage  = mensajeIso.getRequest();
	}

	/**
	 * Returns Financiera's validation result unchanged.
	 */
	protected boolean validar() throws VPosException{

		if(!super.validar()) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * With logon mode 1 the pinpad key index comes from getMkey, running a Logon first when it is
	 * empty; otherwise a Payment transaction runs and the index, working key and auth name are
	 * read back from the configuration.
	 */
	protected String solicitarPIN() throws VPosException {
		String pinBlock = "";
		try {
			int pinPadIdx;
			String wk;
			if(sistConfiguracion.getLogon() == 1){
				if(sistConfiguracion.getMkey(vtId).equals("")){
					Transaccion logon = new Logon(vtId, sistConfiguracion);
					logon.procesar();
				}
				// Pauses 100 ms before the key index is read; getMkey must hold an integer or
				// parseInt throws NumberFormatException.
				Util.sleep(100);
				pinPadIdx = Integer.parseInt(sistConfiguracion.getMkey(vtId));
				wk = sistConfiguracion.getWkey(vtId);	
			} else {
				Transaccion payment = new Payment(vtId, sistConfiguracion, "0", track2, "0", "1");
				payment.procesar();
				pinPadIdx = sistConfiguracion.getPinpadidx();
				wk = sistConfiguracion.getWorkingKey();	
				authName = sistConfiguracion.getAuthName();
			}
			// The pinpad gets the amount with '.' and ',' removed, e.g. "1.250,00" becomes
			// "125000".
			String montoAux = Util.replace(amount, ".", "");
			montoAux =  Util.replace(montoAux, ",", "");			
			pinBlock = tarjeta.pinBlock(pinPadIdx, banda, montoAux, wk);
			// Limpiamos las banderas.
			pinPadIdx = 0;
			wk = "";
			// The shared index, working key and auth name are reset so the next PIN request starts
			// from cleared configuration values.
			sistConfiguracion.setPinpadidx(pinPadIdx);
			sistConfiguracion.setWorkingKey(wk);
			sistConfiguracion.setAuthName("");
		} catch (VPosException e) {
			// Pinpad, serial and VPos errors all reach the caller as VPosException with the
			// original message.
			throw new VPosException(e.getMessage());
		} catch (SerialConnectionException e) {
			throw new VPosException(e.getMessage());
		} catch (PinpadException e) {
			throw new VPosException(e.getMessage());
		}
		return pinBlock;
	}

	/**
	 * Same key setup and clean-up as solicitarPIN, but calls onLineCVMPinBlock and passes amount
	 * as stored, without removing separators.
	 */
	protected String solicitarOnlineCVMPinBlock() throws VPosException {
		String pinBlock = "";
		try {
			int pinPadIdx;
			String wk;
			if(sistConfiguracion.getLogon() == 1){
				if(sistConfiguracion.getMkey(vtId).equals("")){
					Transaccion logon = new Logon(vtId, sistConfiguracion);
					logon.procesar();
				}
				Util.sleep(100);
				pinPadIdx = Integer.parseInt(sistConfiguracion.getMkey(vtId));
				wk = sistConfiguracion.getWkey(vtId);	
			} else {
				Transaccion payment = new Payment(vtId, sistConfiguracion, "0", track2, "0", "1");
				payment.procesar();
				pinPadIdx = sistConfiguracion.getPinpadidx();
				wk = sistConfiguracion.getWorkingKey();	
				authName = sistConfiguracion.getAuthName();
			}
			pinBlock = tarjeta.onLineCVMPinBlock(pinPadIdx, banda, amount, wk);
			// Limpiamos las banderas.
			pinPadIdx = 0;
			wk = "";
			sistConfiguracion.setPinpadidx(pinPadIdx);
			sistConfiguracion.setWorkingKey(wk);
			sistConfiguracion.setAuthName("");
		} catch (VPosException e) {
			throw new VPosException(e.getMessage());
		} catch (SerialConnectionException e) {
			throw new VPosException(e.getMessage());
		} catch (PinpadException e) {
			throw new VPosException(e.getMessage());
		}
		return pinBlock;
	}

	/**
	 * Finds the original's transcode by tag 8 only; read or close failures are logged and leave
	 * transcode null, which skips the .cons update.
	 */
	protected void postEnvio() throws VPosException {
		super.postEnvio();
		mensajeIso.setCardName(cardName);
		// Verifico que el ajuste no sea de una previa
		String transcode = null;
		String file = sistConfiguracion.getPath();

		if (sistConfiguracion.isActivada()) {
			file += vtId + File.separator;
		}

		file += "archivosControl" + File.separator + vtId + ".txt";

		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));
			String line;
			while ((line = in.readLine()) != null) {
				if (Util.tagMessage(line, "8").equals(seqOrig)) {
					transcode = Util.tagMessage(line, "1");
					break;
				}
			}
		} catch (IOException e) {
			VPos.logVPos.logError("Falla Lectura de Archivo de transacciones", getClass().getName(), "postEnvio",
					1, e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				VPos.logVPos.logError("Falla Cerrando Lectura de Archvio", getClass().getName(), "postEnvio",
						1, e);
			}
		}

		if (transcode != null && transcode.equals("136")) {
			// Si el archivo fue una previa y fue anulada, es necesario eliminar la previa
			// de la lista de previas (*.cons)
			IniFile listConsumos = new IniFile(file + ".cons");
			String registro = listConsumos.getString("consumos", "seqs", "").trim();
			// Prefixing "|" lets the first entry match too. Example: seqs "12|15|20|" and seqOrig
			// "15" give index 3, index1 5 and result "12|20|"; seqOrig "12" gives index 0 and
			// "15|20|". Each entry, the last included, needs a trailing "|".
			int index = ("|" + registro).indexOf("|" + seqOrig + "|");
			int index1 = registro.indexOf("|", index);
			if (index >= 0) {
				registro = registro.substring(0, index) + registro.substring(index1 + 1);
				listConsumos.setString("consumos", "seqs", registro);
				listConsumos.flush();
			}
			
		}
	}
	/**
	 * Asks for card removal only when EMV is enabled and this card was read by EMV; serial errors
	 * are logged, not thrown.
	 */
	public void postEnvioEMV() throws VPosException {
		try {
			if (sistConfiguracion.isEMV()){
				if (banda.isEmvRead()){
					tarjeta.solicitarRetiroDeTarjeta();
				}
			}
		} catch (SerialConnectionException e1) {
			VPos.logVPos.logError("Error al enviar el retiro de Tarjeta", getClass().getName(), "postEnvio",
					1, e1);
		}		

	}
}
