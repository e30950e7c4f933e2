/*
 * Voids a transaction with transaction code 161 by finding the original record in the terminal's
 * control file and sending only sequence data, without tracks, PIN or card fields. preEnvio runs
 * preProceso, validar, reversarPrevia and obtenerSecuencia in that order before building the
 * request. preProceso follows adjustments through the .adj file and tag 9, and when the matched
 * record has transcode 181 it takes that record's tag 8 as the original sequence sent in SeqNumX.
 */
package ve.com.megasoft.bean.transaccion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Mensaje;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

public class Anulacion161 extends Financiera{
	protected String	seqOrig;
	protected String 	cvv2;
	protected String 	pan = "";
	protected String	digitosChequeo;
	protected String	track2;
	protected String 	expiracion = "";
	protected char		tipoTarjeta;
	protected Pinpad 	tarjeta = null;
	protected Banda		banda = null;
	protected String	cardName;
	protected String	pinBlock = "0";
		
			
	/**
	 * Constructor without PAN: pan stays "", so preProceso fails with MJ unless the matched record
	 * has transcode 131.
	 */
	public Anulacion161(String vtId, int numseq, String amount, String cedula, String cvv2, Sistema sistConfiguracion, String mode) throws VPosException { 
		super(vtId, numseq, amount, cedula, sistConfiguracion);
		transCode = 161;
		tipoTxn = "02";
		seqOrig = new Integer(numseq).toString();
		this.cvv2 = cvv2;
		this.mode = mode;

	}
	
	public Anulacion161(String vtId, int numseq, String amount, String cedula, String cvv2, String pan, Sistema sistConfiguracion, String mode, String digitosChequeo) throws VPosException {
		super(vtId, numseq, amount, cedula, sistConfiguracion);
		transCode = 161;
		tipoTxn = "02";
		seqOrig = new Integer(numseq).toString();
		this.cvv2 = cvv2;
		this.pan = pan;
		this.mode = mode;
		this.digitosChequeo  = digitosChequeo;
	}	
	
	/**
	 * Fills amount, idMesero, tipo and mensajeReg from the first matching record; no PIN is
	 * requested here.
	 */
	protected void preProceso() throws VPosException {	
		super.preProceso();
		String file = sistConfiguracion.getPath();
		String tag = "8";
		boolean found = false;			
		
		if(sistConfiguracion.isActivada()) {
			file += vtId + File.separator;
		}		
		
		file += "archivosControl" + File.separator + vtId + ".txt";

		// Si encontramos el sellado de la transaccion, creamos el mensaje de transaccion.
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));
			String registro;
			// Matching starts on tag 8 and switches to tag 9 for a sequence listed in the .adj
			// file, continuing from the next line.
			while ((registro = in.readLine()) != null && !found) {
				if( Util.tagMessage(registro, tag).equals(seqOrig)) {
					found = true;
					amount = Util.tagMessage(registro, "5");
					
					String transcode = Util.tagMessage(registro, "1");
					idMesero = Util.tagMessage(registro, "28"); // idMesero
					// Si es un ajuste realizado anteriormente, se busca por el tag 9.
					if(transcode.equals("136")) {
						Map ajuste = new HashMap();
						Util.initArchivo(file + ".adj", ajuste);
						if(ajuste.containsKey(seqOrig)) {
							tag = "9";
							found = false;
						}

					}else if(transcode.equals("181") && tag.equals("9")) {
						seqOrig =  Util.tagMessage(registro, "8");
					}
					if(found) {
						// Salvo el transcode 131, validamos el PAN.
						if (!transcode.equals("131")) {
							if(pan.equals("")) {
								throw new VPosException("MJ");
							}
							if(!Util.tagMessage(registro, "3").equals(obtenerPan(pan))) {
								numSeq = 0;
								throw new VPosException("MJ");
							}
							// With additional data enabled, the PAN's last four digits must equal
							// digitosChequeo or error MI is raised.
							if(sistConfiguracion.isDatosAdicionales()) {
								if(!digitosChequeo.equals(pan.substring(pan.length()-4))) {
									throw new VPosException("MI");
								}
							}
						}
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

			if (!found){
				numSeq = 0;
				throw new VPosException("GA");
			}
		}
		catch (IOException e) {
			e.printStackTrace();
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
		try {
			// Only sequence, terminal, processing code ("02" plus "0000" gives "020000") and
			// original sequence are added; the edited command is stored back before the request is
			// built.
			iso  = mensajeIso.getIsoCmd();
			iso = mensajeIso.agregarInfoTranscode(transCode, iso, "Anulacion", sistConfiguracion.getRutaConf(), Sistema.getVersionApp());
			iso.addField("SeqNum",   numSeq);
			iso.addField("vtid",	 vtId);
			iso.addField("Ib003",	 tipoTxn+"0000");
			iso.addField("SeqNumX",	 seqOrig);
			mensajeIso.setIsoCmd(iso);
			reqMessage  = mensajeIso.getRequest();
		} catch (VPosException e) {
			throw new VPosException(e.getMessage());
		}
	}

	protected boolean validar() throws VPosException{

		if(!super.validar()) {
			return false;
		}
		
		return true;
	}

	/**
	 * Sets the card name on the ISO message before the base post-send step, the reverse order of
	 * Anulacion.
	 */
	protected void postEnvio() throws VPosException {
		mensajeIso.setCardName(cardName);
		super.postEnvio();
	}	
	
}
