package ve.com.megasoft.bean.transaccion;

import java.io.File;
import java.io.IOException;

import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

/**
 * Esta clase proporciona un conjunto de metodos para reversar una transaccion.
 * 
 */
public class Reverso extends Pseudo {
	
	protected String registro;
	
	/**
	 * Constructor que crea un reverso para una transaccion existente
	 * 
	 * @param vtId
	 *            Id del terminal
	 * @param numseq
	 *            Numero secuencial de la transaccion a reversar
	 * @param sistConfiguracion
	 *            Informacion de configuracion de la aplicacion
	 * @throws VPosException
	 */
	public Reverso(String vtId, int numseq, Sistema sistConfiguracion)
			throws VPosException {
		super(vtId, sistConfiguracion);
		transCode = 111; // REVERSE_MSG
		// This keeps the sequence of the transaction being reversed, sent as SeqNumX; for example,
		// 15 becomes "15".
		seqOrig = new Integer(numseq).toString();		
	}
	
	/**
	 * Metodo que prepara un mensaje para realizar un reverso
	 * 
	 * @throws VPosException
	 */
	protected void preEnvio() throws VPosException {
		preProceso();
		// The original must be found in the register; otherwise the reversal fails with "GA".
		if (evaluarTxnOriginal(false)) {
			// Tag 30 equal to "1" is the mark postEnvio writes after an approved reversal, so a
			// second reversal is refused.
			if (Util.tagMessage(prevStr, "30").equals("1")) {
				throw new VPosException("GA"); // No se puede reversar la transaccion
			}
			try {
				// A nonzero code for the terminal refuses the reversal. numSeq is reset to 0 on
				// any failure here before the code is rethrown.
				if (sistConfiguracion.getCodigo(vtId) != 0) {
                    throw new VPosException("GA");
                }
                numSeq = obtenerSecuencia(vtId, 0);
			} catch (VPosException e) {
                numSeq = 0;
                throw new VPosException(e.getMessage());
			}
			iso = mensajeIso.getIsoCmd();
			iso = mensajeIso.agregarInfoTranscode(111, iso, "Reverso",
					sistConfiguracion.getRutaConf(), Sistema.getVersionApp());
			iso.addField("Ib003", "040000");
			iso.addField("SeqNum", numSeq);
			iso.addField("SeqNumX", seqOrig);
			iso.addField("VTID", vtId);
			mensajeIso.setIsoCmd(iso);
			reqMessage = mensajeIso.getRequest();
		} else {
			throw new VPosException("GA"); // Transaccion no encontrada
		}
	}

	/**
	 * Metodo que procesa la respuesta del servidor al enviar el reverso
	 * 
	 * @throws VPosException
	 */
	protected void postEnvio() throws VPosException {
		String tag;
		byte[] estatus;
		long longitud;
        try {
        	if (respMessage == null) {
        		tracker.trackerFin(transCode, "VA", "0", vtId);
        		throw new VPosException("VA");
        	} 
        	mensajeIso.getResponse(respMessage);
            respCode = mensajeIso.getRespCode();
            descripcionRespuesta = obtenerDescripcion(respCode, mensajeIso
    				.getAcquirer(), mensajeIso.getDescRespuesta());
            if (respCode.equals("00")) {
                tag = "<30>1</30>" + Util.NEWLINE;
                estatus = tag.getBytes();
                // Approval marks the original record. The file is cut to longitud, and
                // "<30>1</30>" is written only when that length is positive. For example, a length
                // of 500 and a prevStr of 100 with a one-character newline give 399, which is then
                // recomputed as 386.
                longitud = archivoRegistroTxns.length() - prevStr.length()
                        - Util.NEWLINE.length();
                if (longitud > 0) {
                    longitud = archivoRegistroTxns.length() - prevStr.length() - 14;
                }
                archivoRegistroTxns.setLength(longitud);
                if (longitud > 0) {
                    archivoRegistroTxns.write(estatus);
                }
                // After approval, prev.txt replaces vpos.txt in the configured path.
                Util.copiarArchivo(sistConfiguracion.getPath() + "archivosControl"
                        + File.separator + "prev.txt", sistConfiguracion.getPath()
                        + "vpos.txt");
            }
         } catch (IOException e) {
            // Any I/O failure surfaces as a VPosException with an empty code.
            throw new VPosException("");
         } finally {
             try {
                 // The register file is closed on every path, including "VA". A failure to close
                 // sets codigoExcepcion to "AK" instead of throwing.
                 if (archivoRegistroTxns != null) {
                     archivoRegistroTxns.close();
                 }
             } catch (IOException e) {
                 codigoExcepcion = "AK";
             }
         }
	}	
}
