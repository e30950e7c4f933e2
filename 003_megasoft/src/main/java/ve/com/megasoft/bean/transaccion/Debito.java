/*
 * Builds and sends a debit purchase, and serves as the base that the discount and cashback debit
 * classes override. The constructor copies the card tracks from Banda and picks the entry mode.
 * preEnvio drives the steps in order: validar, preProceso (transcode data and PIN block from the
 * pinpad), reversarPrevia, sequence number, ISO fields, and EMV field 55. It then builds the
 * request. Subclasses call super and then add fields, so they must rebuild reqMessage afterwards.
 * postEnvioEMV closes the chip transaction on the pinpad and sends an Advice.
 */
package ve.com.megasoft.bean.transaccion;

import b2b.util.BcdLib;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Mensaje;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.PinpadException;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

import zenbeMex.XMLMessage;

/**
 * Clase <code>Debito</code>. Permite realizar transacciones de debito.
 *
 */

public class Debito extends Financiera{

	///////////////////////////////
	////    ATRIBUTOS        /////
	////////////////////////////
	/**
	 * Pin pad idx
	 */
	  protected int pinPadIdx;
	  /**
	   * Clave de trabajo
	   */
	  protected String wk;
	  /**
	   * Pinblock
	   */
	  protected String pinBlock;
	  /**
	   * Cal cvv
	   */
	  protected String cvv2;
	  /**
	   * Track 1
	   */
	  protected String track1;
	  /**
	   * Track 2
	   */
	  protected String track2;
	  /**
	   * Tarjeta
	   */
	  protected Pinpad tarjeta;
	  /**
	   * PAN
	   */
	  protected String pan;
	  /**
	   * Informacion de tarjeta.
	   */
	  protected Banda banda;





	///////////////////////////////
	////    CONSTRUCTOR        /////
	////////////////////////////
	  /**
	   * Crear objeto <code>Debito</code>
	   * @param vtId
	   * @param numseq
	   * @param amount
	   * @param cedula
	   * @param tipoCuenta
	   * @param cvv2
	   * @param banda
	   * @param sistConfiguracion
	   * @param tarjeta
	   * @throws VPosException
	   */
	public Debito(String vtId, int numseq, String amount, String cedula, String tipoCuenta, String cvv2, Banda banda, Sistema sistConfiguracion, Pinpad tarjeta) throws VPosException {
		// These values are defaults that subclass constructors overwrite after calling super.
		super(vtId, numseq, amount, cedula, sistConfiguracion);
		transCode = 145;
		tipoTxn = "00";
		descTxn = "Debito";
		authName = "0";
		track1 = banda.getTrack1();
		track2 = banda.getTrack2();
		pan = banda.getPan();
		this.tipoCuenta = tipoCuenta;
		this.cvv2 = cvv2;
		this.tarjeta = tarjeta;
		this.banda = banda;
		// The mode is "0" for a swipe, "5" for a chip read, and "8" for fallback. The chip check
		// comes first, so a card flagged as both gives "5".
		mode = "0";
        if (this.banda.isEmvRead())
        	mode = "5";
        else
        if (banda.isFallback())
        	mode = "8";

	}
	///////////////////////////////
	////    METODOS            /////
	////////////////////////////
    /**
     * Realiza una serie de operaciones previas al envio de los datos.
     * @throws VPosException
     */
	protected void preProceso() throws VPosException{
		super.preProceso();
	    // The ISO command comes from mensajeIso after super.preProceso. The transcode data is then
	    // added using the transCode already set by the constructor.
	    iso = mensajeIso.getIsoCmd();
	    iso = mensajeIso.agregarInfoTranscode(transCode, iso, descTxn, sistConfiguracion.getRutaConf(), Sistema.getVersionApp());
	    try{
	    	// PRIMERO REVISAR LOGICA CON BANDAT EMV TARJETA
	    	if ( banda.isEmvRead()  ) {
	    		// A Visa chip card always gets account type "3", whether or not a PIN block
	    		// follows.
	    		if ( banda.getTipoTarjeta() == 'V' )//VISA EMV MULTIPRODUCTO
	  				tipoCuenta = "3";
			    	// With a PIN, the keys are fetched and the pinpad builds the block. The index,
			    	// working key, and authName are then cleared both here and in the shared
			    	// Sistema config, so the next transaction has to fetch them again. Bit 52 is
			    	// added. Without a PIN, bit 52 is removed.
			    	if ( banda.isPinblockEMV() ) {
			    		getLogon();
			  			pinBlock = tarjeta.onLineCVMPinBlock(pinPadIdx, banda, amount, wk);
			  			// AGREGAR PINBLOCK
			  			pinPadIdx = 0;
			  			wk = "";
			  			sistConfiguracion.setPinpadidx(pinPadIdx);
			  			sistConfiguracion.setWorkingKey(wk);
			  			sistConfiguracion.setAuthName("");
				        iso.addField("PrimaryBitmap", XMLMessage.addBitmapField( iso.getString("PrimaryBitmap"), 52) );
				        iso.addField("b052", pinBlock);
				    }
				    else  {
		    			// not pinblock -> remover B52
				        iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField( iso.getString("PrimaryBitmap"), 52) );
				    }

	    	}
	    	else {
	    		// A non-Visa swipe follows the same PIN logic, using the swipe flag. A Visa swipe
	    		// skips the PIN and gets account type "3".
	    		if (banda.getTipoTarjeta() != 'V'){//VISA MAG MULTIPRODUCTO
		  			if ( banda.isPinblockSwipe() ){
		  				getLogon();
		  				pinBlock = tarjeta.pinBlock(pinPadIdx, banda, amount, wk);
		  				pinPadIdx = 0;
		  				wk = "";
		  				sistConfiguracion.setPinpadidx(pinPadIdx);
		  				sistConfiguracion.setWorkingKey(wk);
		  				sistConfiguracion.setAuthName("");
		  				iso.addField("PrimaryBitmap", XMLMessage.addBitmapField( iso.getString("PrimaryBitmap"), 52) );
		  				iso.addField("b052", pinBlock);
		    	  	}
			  		else { // not pinblock -> remover B52
			  			iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField( iso.getString("PrimaryBitmap"), 52) );
			  		}
	    		}
	    		else
	    			tipoCuenta = "3";//VISA MAG MULTIPRODUCTO
	    	}
	    }
	    catch(VPosException e){
	      // Each of the three exception types is rewrapped as a VPosException that carries only
	      // the message.
	      throw new VPosException(e.getMessage());
	    }
	    catch(SerialConnectionException e){
	      throw new VPosException(e.getMessage());
	    }
	    catch(PinpadException e){
	      throw new VPosException(e.getMessage());
	    }
	}
	/**
	 * Obtiene los datos del Logon.
	 * @throws VPosException
	 */
	protected void getLogon() throws VPosException{
		// In logon mode 1, a Logon runs first if the terminal has no stored master key. The key is
		// then parsed as the pinpad index, so a non-numeric value throws NumberFormatException.
		// Otherwise a Payment transaction fills the index, working key, and authName in the
		// config.
		if(sistConfiguracion.getLogon() == 1){
    	    if(sistConfiguracion.getMkey(vtId).equals("")){
    	      Transaccion logon = new Logon(vtId, sistConfiguracion);
    	      logon.procesar();
    	    }
    	    Util.sleep(300);
    	    pinPadIdx = Integer.parseInt(sistConfiguracion.getMkey(vtId));
    	    wk = sistConfiguracion.getWkey(vtId);
  		}
  		else {
  			Transaccion payment = new Payment(vtId, sistConfiguracion, authName, track2, amount, tipoCuenta);
  			payment.procesar();
  			pinPadIdx = sistConfiguracion.getPinpadidx();
  			wk = sistConfiguracion.getWorkingKey();
  			// For account type "6", authName keeps the "P-Mercantil" value that validar set.
  			if(!tipoCuenta.equals("6"))
  				authName = sistConfiguracion.getAuthName();
  		}
	}
	/**
	 * Tareas a realizar en el preEnvio.
	 * @throws VPosException
	 */
	protected void preEnvio() throws VPosException{

	    // Validation failure stops the send with "GA". The previous reversal is attempted before a
	    // new sequence number is taken.
	    if(!validar()){
	      throw new VPosException("GA");
	    }
	    preProceso();
	    reversarPrevia();
	    numSeq = obtenerSecuencia(vtId, 0);
	    mensajeReg = new Mensaje(banda.getPan(), banda.getNombre(), banda.getFechaVenc());
	    iso.addField("SeqNum", numSeq);
	    iso.addField("vtid", vtId);
	    // Ib003 is padded to six characters: type "00" with account "1" gives "001000", and with
	    // account "99" gives "0099" + "00".
	    iso.addField("Ib003", tipoTxn + tipoCuenta + (tipoCuenta.length() > 1? "00" : "000"));
	    iso.addField("CID", cedula);
	    iso.addField("CVV2", cvv2);
	    iso.addField("b004", amount);
	    iso.addField("b035", track2);
	    iso.addField("Ib022", mode);

	    // "0" marks no authName, so the field is omitted.
	    if(!authName.equals("0"))
	    	iso.addField("authname", authName);

	    // A track1 of "0" means there is no track 1, so bit 45 is removed instead of being filled.
	    if(track1.equals("0")){
	      iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField( iso.getString("PrimaryBitmap"), 45) );
	    }
	    else{
	      iso.addField("b045", track1);
	    }
	    // For chip reads, private bit 8 is dropped and bit 55 is added. Tag 9C takes the pinpad
	    // transaction type prefixed with "0", and tag 9F21 takes the current time as HHmmss.
	    if ( banda.isEmvRead() ) {
	    	iso.addField("requestPrivateBmp", XMLMessage.removeBitmapField( iso.getString("requestPrivateBmp"), 8) );
	        iso.addField("PrimaryBitmap", XMLMessage.addBitmapField( iso.getString("PrimaryBitmap"), 55) );
	        banda.setElementValue("9C", "0" + tarjeta.getTypeTransaction());
	        SimpleDateFormat time = new SimpleDateFormat("HHmmss");
	        banda.setElementValue("9F21", time.format(Calendar.getInstance().getTime()));
	        try{
	        	if ( banda.getField55().containsKey("5F34") ) {
	        		// si existe y no es NP, agregar SeqNumberIndex
	        		if ( ! banda.getElementValue("5F34").equals("4E50") ||
                       ! BcdLib.hexStr_ascii( banda.getElementValue("5F34") ).equalsIgnoreCase("NP") )    {
	        			iso.addField("PrimaryBitmap", XMLMessage.addBitmapField( iso.getString("PrimaryBitmap"), 23) );
	        			// The sequence number is kept in numeroSecuenciaEMV because postEnvioEMV
	        			// passes it to the Advice.
	        			numeroSecuenciaEMV = banda.getElementValue("5F34");
	        			iso.addField("b023", numeroSecuenciaEMV);
	        		}
	        		else	{
	        			banda.getField55().remove("5F34"); // NP(es NP)
						iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField( iso.getString("PrimaryBitmap"), 23) );
	        		}
	        	}
	        	else { // no hay 5F34, remover b023
	        		banda.getField55().remove("5F34");
	        		iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField( iso.getString("PrimaryBitmap"), 23) );
	        	}
	        }
	        catch (Exception e1) {
	        	// Any failure while handling tag 5F34 turns into error "EH".
	        	throw new VPosException("EH");
	        }

	        iso.addField("b055", banda.getField55().getString());
	    }
	   	// These card flags are checked after all the fields are set but before the request is
	   	// built. AAC and TC stop the send with their own codes.
	   	if ( banda.isAAC() ) {	// tarjeta no confiable.
	   		throw new VPosException("AAC");
	   	}
	   	else
	   	if ( banda.isTC() ) { // tarjeta negada.
	   		throw new VPosException("TC");
	   	}

	    mensajeIso.setIsoCmd(iso);
	    reqMessage = mensajeIso.getRequest();
	}
	/**
	 * Realiza una serie de validaciones antes de realizar la inicializacion del proceso.
	 * @throws VPosException
	 */
	protected boolean validar() throws VPosException{
		if(!super.validar())
			return false;
		// A null or empty account type throws "DD". A non-numeric value throws
		// NumberFormatException from parseInt, which is not caught here. Codes 0 to 8 set tipo, 99
		// passes without setting it, and any other code throws "DE".
		if(tipoCuenta == null || tipoCuenta.equals(""))
			throw new VPosException("DD");
        switch(Integer.parseInt(tipoCuenta)){
        	case 0: tipo = "FAL"; break;
        	case 1: tipo = "Ahorro"; break;
	        case 2: tipo = "Corriente"; break;
	        case 3: tipo = "Credit Facility"; break;
	        case 4: tipo = "Universal"; break;
	        case 5: tipo = "Ticket"; break;
	        // Account type 6 also sets authName, and getLogon keeps that value for this type.
	        case 6: tipo = "Bolos Mercantil"; authName = "P-Mercantil"; break;
	        case 7: tipo = "Puntos Lealtad"; break;
	        case 8: tipo = "Gift Card"; break;
	        case 99: break;
	        default: throw new VPosException("DE");
        }
        // CVV2 is checked only for non-chip cards. "0" means no CVV2; any other value must be 3 or
        // 4 characters and must parse as an int.
        if ( ! banda.isEmvRead() ) {
        	if(!cvv2.equals("0") && (cvv2.length() < 3 || cvv2.length() > 4))
        		return false;
        	try{
        		Integer.parseInt(cvv2);
        	}
        	catch(NumberFormatException e){
        		return false;
        	}
        }
        return true;
	}
	/**
	 * Realiza una serie de operaciones posteriores al envio de los datos.
	 * @throws VPosException
	 */
	protected void postProceso() throws VPosException{
		super.postProceso();
		// Matches when "bod" appears anywhere in the acquirer name.
		if(mensajeIso.getAcquirer().toLowerCase().indexOf("bod") >= 0){
			fechaContable = mensajeIso.getFechaContable();
		}
	}

	public void postEnvioEMV()  throws VPosException{
		// Status is 2 when there is no response, 0 when approved, and 1 when declined. b039 stays
		// "FF" when there is no response or the response code is blank.
		if ( sistConfiguracion.isEMV() && banda.isEmvRead() ) {
			Advice advice = null;
			int status=2;
			String b039 = "FF", b038 = "";
			if ( respMessage != null && banda.isEmvRead() ) {
				b039 = mensajeIso.getRespCode().trim().length() > 0 ? mensajeIso.getRespCode() : "FF";
				b038 = mensajeIso.getAuthid();
				banda.setAuthID(b038);
				if (b039.equalsIgnoreCase("00")) {
					status=0;
				}
				else
					status=1;
			}
			// When an advice applies and the request carried b055, field 55 is rebuilt from it.
			// Otherwise it is emptied, and the code is mapped: a timeout becomes "FF" and a
			// merchant error becomes "05".
			try{
				// Armado de campo 55 para el AVISO
				if ( generateAdvice(b039) && mensajeIso.getIsoCmd().getString("b055") != null
        				&& mensajeIso.getIsoCmd().getString("b055").length()> 0 ) {
					banda.createField55(mensajeIso.getIsoCmd().getString("b055"), false);
				}
				else {
					banda.createEmptyField55(true);
					if(isTimeOut(b039))
						b039 = "FF";
					else if(isMerchantError(b039))
						b039 = "05";
				}
				// procesar c33 con banda con ultimo b39
				banda= tarjeta.finishEMVTransaction(banda, b039, status);
				campo55 = banda.getField55();
				// The Advice is built with the sequence number and numSeq saved in preEnvio. An
				// extra voucher is flagged when the advice is not positive.
				advice = new Advice(vtId, 0, amount, cedula, banda, sistConfiguracion, mode, banda.isPositiveAdvice(mensajeIso.getRespCode()), b039, b038, numeroSecuenciaEMV, numSeq);
			  	aditionalVoucher = banda.isPositiveAdvice(mensajeIso.getRespCode()) ? false : true;
				// A card that ends as AAC after the pinpad finishes turns an approved "00" into
				// "05".
				if ( banda.isAAC()) {
					if (mensajeIso.getRespCode().equals("00"))
						mensajeIso.setRespCode("05");
				}
			}
			catch(SerialConnectionException e){
				// A pinpad error changes only an approved response, setting it to "VX".
				if(mensajeIso.getRespCode().equals("00")){
			  		VPos.logVPos.logError("postEnvioEMV: ERROR PINPAD", this.getClass().toString(), "postEnvio", 1, e);
			  		mensajeIso.setRespCode("VX");
				}
			}
			finally{
				// Card removal is always requested, and its errors are only printed. The advice is
				// sent only if one was built and the final code calls for it; send errors are
				// logged, not thrown.
				try{
					tarjeta.solicitarRetiroDeTarjeta();
				}
				catch(SerialConnectionException e){
					e.printStackTrace();
				}
				try{
					if(generateAdvice(mensajeIso.getRespCode()) && advice != null)
						advice.procesar();
					else
						advice = null;
				}
				catch(VPosException e){
					VPos.logVPos.logError("postEnvioEMV: ERROR EN ENVIO DE ADVICE", this.getClass().toString(), "postEnvio", 3, e);
				}
				// No response ("FF"), or the codes "XA" or "XC", are reported as "VZ". The mark is
				// removed when no response arrived.
				if(b039.equals("FF") || mensajeIso.getRespCode().equals("XA") || mensajeIso.getRespCode().equals("XC"))
					mensajeIso.setRespCode("VZ");
				if (respMessage == null )
					eliminarMarca();
			}
		}// fin if EMV
	}// fin postEnvioEMV
 }
