/*
 * Downloads EMV public keys from the host, one request at a time, and hands each completed key to
 * ManejadorDeLlavesEMV. Field 3 of each request carries the composite-key indicator and the key
 * index. postEnvio either starts a new key from the response or appends another module part to the
 * key in progress. While the host reports more keys, it calls procesar again on the same instance,
 * so the key in progress and the static counters carry through the whole chain of nested calls.
 */
package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.llavesemv.LlavePublicaEMV;
import ve.com.megasoft.llavesemv.ManejadorDeLlavesEMV;

public class TrxCargaLlavesEMV extends Pseudo {
	/**
	 * These fields are static, so the key index and composite-key indicator carry over between
	 * successive procesar calls; the index goes back to 0 once the last key has been loaded.
	 */
	private static int indiceDelCampo3 = 0;
	private static String indicadorLlaveCompuesta = "0";
	/**
	 * Key being assembled. It is null between keys and is kept across the nested procesar calls.
	 */
	private LlavePublicaEMV llave = null;
	private String ib003;
	
	public TrxCargaLlavesEMV(String vtId, Sistema sistConfiguracion) throws VPosException {
		super(vtId, sistConfiguracion);
		
		transCode = 107;
		tipoTxn = "91";
	}
	
	/**
	 * transaccion de carga de llaves publicas EMV
	 */
	protected void preEnvio() throws VPosException{
		numSeq = obtenerSecuencia(vtId, 0);
		
		iso = mensajeIso.getIsoCmd();
        iso = mensajeIso.agregarInfoTranscode(transCode, iso, "Llaves Publicas EMV", sistConfiguracion.getRutaConf(), Sistema.getVersionApp());
        
        iso.addField("SeqNum",  numSeq);
        iso.addField("vtid", vtId);
        
        // Both parts are padded to two digits: type "91", indicator "0" and index 3 give "910003",
        // while indicator "99" and index 12 give "919912".
        ib003 = tipoTxn +
        		(indicadorLlaveCompuesta.length() < 2 ? "0"+indicadorLlaveCompuesta : indicadorLlaveCompuesta) +
        		(indiceDelCampo3 > 9 ? "" + indiceDelCampo3 : "0" + indiceDelCampo3);
        iso.addField("Ib003" , ib003);
        
        mensajeIso.setIsoCmd(iso);
        reqMessage = mensajeIso.getRequest();                
	}
	
	protected void postEnvio() throws VPosException {
		// A rejected response throws with its own code before the index is reset, so the static
		// counters keep their current values.
		if (!mensajeIso.getRespCode().equals("00")) {
			throw new VPosException(mensajeIso.getRespCode());
		} else {
			// A new key is started when none is in progress or when the previous indicator was "0"
			// or "99", which marks a key as complete. Otherwise the response holds another module
			// part of the current key.
			if (llave == null || indicadorLlaveCompuesta.equals("0") || indicadorLlaveCompuesta.equals("99")) {
				obtenerLlaveDeLaRepuesta();
			} else {
				llave.addModule(mensajeIso.getIsoCmd().getString("keyValueEMV"));
			}
			
			indicadorLlaveCompuesta = mensajeIso.getIsoCmd().getString("indLlaveCompuesta");
			// The indicator from this response decides whether the key is finished and can be
			// registered.
			if (indicadorLlaveCompuesta.equals("0") || indicadorLlaveCompuesta.equals("99")) {
				ManejadorDeLlavesEMV.agregarLlave(llave);
				llave = null;
			}
			
			if (hayMasLlavesPorCargar()) {
				procesar();
			}
		}
	}
	
	private void obtenerLlaveDeLaRepuesta() throws VPosException {
		llave = new LlavePublicaEMV(mensajeIso.getIsoCmd().getString("keyValueEMV"), mensajeIso.getIsoCmd().getString("keyExpDate"), 
				mensajeIso.getIsoCmd().getString("keyIndex"), mensajeIso.getIsoCmd().getString("keyExponent"), 
				mensajeIso.getIsoCmd().getString("keyRid"), mensajeIso.getIsoCmd().getString("keyLength"),
				mensajeIso.getIsoCmd().getString("hash"));
	}

	// Un campo 3 terminado en "01" indica que quedan llaves (o partes de una llave) por cargar
	private final boolean hayMasLlavesPorCargar() {
		String campo3 = mensajeIso.getIsoCmd().getString("Ib003");
		
		// In the middle of a composite key, the same index is requested again to fetch the next
		// part.
		if (campo3.endsWith("01") && !indicadorLlaveCompuesta.equals("0") && !indicadorLlaveCompuesta.equals("99")) {
			return true;
		} else if (campo3.endsWith("01") && (indicadorLlaveCompuesta.equals("0") || indicadorLlaveCompuesta.equals("99"))) {
			// The key is complete, so the index moves on to the next key.
			indiceDelCampo3++;
			return true;
		}
		// A field 3 that does not end in "01" means loading is done, and the index returns to 0
		// for the next run.
		indiceDelCampo3 = 0;
		return false;
	}
}
