/*
 * Turns an IsoCmdTransport field set into an outgoing byte frame and a reply frame back into
 * string fields. getRequest loads the layout from xmlFile into the inherited Formatter, encodes
 * isoCmd and prefixes a length header; getResponse decodes the reply into isoCmd and copies fields
 * through procesarString, so absent fields become empty strings. agregarInfoTranscode fills
 * message id, bitmap and processing code from XML definitions into a field set before it is
 * encoded. Many getters replace null with a default on read, so they work before getResponse or
 * when a reply lacks a field.
 */
package ve.com.megasoft.bean;

import b2b.formatters.hibrido.Formatter;
import b2b.platform.base.IsoCmdTransport;
import b2b.platform.interfaces.Interface;
import b2b.util.BcdLib;
import b2b.util.MyString;

import beans.Message;
import beans.Transaction;

import java.io.File;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ve.com.megasoft.VPos;
import ve.com.megasoft.error.VPosException;

import zenbeMex.XMLMessage;

public class Iso8583 extends Interface {
	/**
	 * Holds request fields until getRequest encodes them, then is replaced by the decoded reply in
	 * getResponse.
	 */
	private IsoCmdTransport isoCmd;
	
	private String xmlFile, respCode, acquirer, cardName, voucher, voucherRechazoEMV, secuencia, batchNum
					, fecha, hora, terminal, afiliacion, referencia, authid, workingKey, indiceWk, descRespuesta
					, vtid, montoDiferencia, montoDescuento, porcentajeDescuento, productosCards;

	private String fechaContable = "";
	/**
	 * SeqNum of the last request; getSecuencia falls back to it while no reply sequence has been
	 * set.
	 */
	private String secuenciaRequest = "";
	private String seqRemesa = "0";
		
	/**
	 * The xmlFile path is only read when getRequest builds the Formatter, so a bad path surfaces
	 * there as "EH".
	 */
	public Iso8583(String xmlFile) {
		this.isoCmd = new IsoCmdTransport();		
		this.xmlFile = xmlFile;
	}
	
	public byte[] getRequest() throws VPosException {
		byte[] trama = (byte[]) null;
		byte[] buffer = (byte[]) null;
		
		try {
			this.fmt = new Formatter();
			this.fmt.setXMLFile(new File ( this.xmlFile ));
						
			// Contador de transacciones.
			secuenciaRequest = (String) this.isoCmd.getString("SeqNum"); 

			System.out.println(new StringBuilder("\n \n Contenido IsoCmd (").append(this.secuenciaRequest).append("): ").append(this.isoCmd).toString());
			VPos.logVPos.logMessage(new StringBuilder("\n \n Contenido IsoCmd (").append(this.secuenciaRequest).append("): ").append(this.isoCmd).toString(), 
										this.getClass().getName(), "getRequest", 1);
			// Armar la trama:			
			trama = encode(this.isoCmd);
			// The header is the frame length in hex sized to headerLen*2 = 4 characters: a
			// 300-byte frame gives "12c", adjusted by MyString.ajustaNum and converted to header
			// bytes placed before the frame.
			int headerLen = 2;
			String strHeader = MyString.ajustaNum(Integer.toHexString(trama.length),headerLen*2);
			byte[] head = BcdLib.hexStr_bytes(strHeader);
			int largo = head.length;
			buffer = new byte[largo + trama.length];
			System.arraycopy(head, 0, buffer, 0, largo);			
			System.arraycopy(trama, 0, buffer, largo, trama.length);
			
		} catch(Exception pex) {
			// Any failure while formatting, logging or encoding becomes "EH", and the cause is not
			// kept.
			throw new VPosException("EH");
		}
		return buffer;
	}
	
	
	public void getResponse(byte[] trama) throws VPosException {
		NumberFormat dosDigitos = new DecimalFormat("0000");
		NumberFormat seisDigitos = new DecimalFormat("000000");
		Format sdf = new SimpleDateFormat("yyyy");
        Date d = new Date();
		
		try {
			this.isoCmd = decode(trama);
			
			System.out.println(new StringBuilder("\n \n Respuesta : --->>").append(this.isoCmd).toString());
			VPos.logVPos.logMessage(new StringBuilder("\n \n Respuesta : --->>").append(this.isoCmd).toString(),
										this.getClass().getName(), "getResponse", 1);
			// Every field but vtid goes through procesarString, so a missing field is "" rather
			// than null.
			this.respCode = procesarString(isoCmd.getString("b039"));
			this.acquirer = procesarString(isoCmd.getString("authname"));
			this.cardName = procesarString(isoCmd.getString("cardname"));
			this.secuencia = procesarString(isoCmd.getString("seqnum"));
			this.batchNum = procesarString(isoCmd.getString("batchnum"));
			this.referencia = procesarString(isoCmd.getString("b037"));			
			this.terminal = procesarString(isoCmd.getString("b041"));
			this.afiliacion = procesarString(isoCmd.getString("b042"));
			this.authid = procesarString(isoCmd.getString("b038"));
			this.voucher = procesarString(isoCmd.getString("voucher"));
			this.voucherRechazoEMV = procesarString(isoCmd.getString("VoucherAdicional"));
			this.workingKey = procesarString(isoCmd.getString("wk"));
			this.indiceWk = procesarString(isoCmd.getString("PinPadIdx"));
			this.descRespuesta = procesarString(isoCmd.getString("PaymentRespcode"));
			// Stored untrimmed; getVtid trims it on read.
			this.vtid = isoCmd.getString("vtid");
			this.fechaContable = procesarString(isoCmd.getString("FechaAdicional"));
			this.montoDiferencia = procesarString(isoCmd.getString("monto_dif"));
			this.montoDescuento = procesarString(isoCmd.getString("monto_descuento"));
			this.porcentajeDescuento = procesarString(isoCmd.getString("Porc_Desc"));
			this.productosCards = procesarString(isoCmd.getString("productos_disponibles"));
			this.seqRemesa = procesarString(isoCmd.getString("SeqRemesa"));
			// Empty remittance sequence and batch number default to "0".
			this.seqRemesa = (this.seqRemesa.equals("")) ? "0" : this.seqRemesa;
			this.batchNum = (this.batchNum.equals("")) ? "0" : this.batchNum;
			
			// Ajusto la fecha y hora:
			fecha = procesarString(isoCmd.getString("b013"));
			if (!fecha.equals("")) {
				// The day field is padded to four digits and prefixed with the current year: "315"
				// becomes the year followed by "0315"; a non-numeric value ends in "EI".
				fecha = dosDigitos.format(Integer.parseInt(fecha));
				fecha = sdf.format(d) + fecha;
			}
			
			hora = procesarString(isoCmd.getString("b012"));
			if (!hora.equals("")) {
				// Time padded to six digits: "93015" becomes "093015".
				hora = seisDigitos.format(Integer.parseInt(hora));
			}
			
			this.porcentajeDescuento = (this.porcentajeDescuento.equals("")) ? "0" : this.porcentajeDescuento;
			
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new VPosException("EI");
		}
	}
	
	/**
	 * Maps null to "" and trims, so " 00 " becomes "00".
	 */
	private String procesarString(String cadena) {
		cadena = (cadena == null) ? "" : cadena;
		cadena = cadena.trim();
		return cadena;
	}

    /**
     * Adds the fields to the isoCmd passed in, not the instance's, and returns that same object;
     * any failure becomes "EJ" with the cause attached.
     */
    public IsoCmdTransport agregarInfoTranscode(int transcode, IsoCmdTransport isoCmd, String tipo,
                                                String ruta, String version) throws VPosException {
    	
    	try {
	        XMLMessage xml = new XMLMessage();
			xml.setRuta(ruta);
			Message m = xml.getMessTranscode(transcode);
			Transaction t = xml.getTranscodeInfo(transcode);
			
			isoCmd.addField("version_app", version);
			isoCmd.addField("requestPrivateBmp", t.getReqBmp());
			isoCmd.addField("tipoTrans", t.getProcCode());
			isoCmd.addField("msgId", m.getMsgid());
			isoCmd.addField("mensaje", m.getMsgName());
			isoCmd.addField("PrimaryBitmap", m.getMsgBmp());
			isoCmd.addField("IMsgType", m.getMsgType());
			isoCmd.addField("trans", tipo);
        
	        return isoCmd;
	    }catch(Exception ex) {
	        ex.printStackTrace();
	        throw new VPosException("EJ", ex);
	    }
	}

	
	public String getRespCode() {
		if (this.respCode == null)
			this.respCode = "";	
		
		return this.respCode;
	}
	
	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	public String getAcquirer() {
		if (this.acquirer == null)
			this.acquirer = "";
		
		this.acquirer = this.acquirer.trim();
		return this.acquirer;
	}
	
	public String getCardName() {
		if (this.cardName == null)
			this.cardName = "";
		
		this.cardName = this.cardName.trim();
		return this.cardName;
	}

	public void setCardName(String cardName) {
		this.cardName = cardName;
	}
	
	public String getVoucher() {
		return voucher;
	}
	
	/**
	 * Before a reply arrives this is the request's SeqNum; after getResponse it is the reply's
	 * value, "" when absent.
	 */
	public String getSecuencia() {
		if (this.secuencia == null)
			this.secuencia = secuenciaRequest;
		
		return this.secuencia;
	}
	
	public String getBatchNum() {
		if (this.batchNum == null)
			this.batchNum = "0";
		
		return this.batchNum;
	}
	
	public String getFecha() {
		if (this.fecha == null)
			this.fecha = "";
		
		return this.fecha;
	}
	
	public String getHora() {
		if (this.hora == null)
			this.hora = "";
		
		return this.hora;
	}
	
	public String getAfiliacion() {
		if (this.afiliacion == null)
			this.afiliacion = "";
		
		this.afiliacion = this.afiliacion.trim();
		return this.afiliacion;
	}
	
	public String getReferencia() {
		if (this.referencia == null)
			this.referencia = "";
		
		return this.referencia;
	}
	
	public String getTerminal() {
		if (this.terminal == null)
			this.terminal = "";
		
		this.terminal = this.terminal.trim();
		return this.terminal;
	}
	
	public String getAuthid() {
		if (this.authid == null)
			this.authid = "";
		
		return this.authid;
	}
	
	public String getWorkingKey() {
		return this.workingKey;
	}
	
	public String getIndiceWk() {
		return this.indiceWk;
	}
	
	public String getDescRespuesta() {
		return this.descRespuesta;
	}
	
	public String getVtid() {
		this.vtid = procesarString(this.vtid);
		return this.vtid;
	}

	public void setVtid(String sVtid) {
		this.vtid = sVtid;
	}

	public String getFechaContable() {
		return fechaContable;
	}
	
	public String getMontoDescuento() {
		// An empty discount amount is reported as "0" and stored back.
		this.montoDescuento = this.montoDescuento.equals("") ? "0" : this.montoDescuento;
		return montoDescuento;
	}

	public String getMontoDiferencia() {
		this.montoDiferencia = this.montoDiferencia.equals("") ? "0" : this.montoDiferencia;
		return montoDiferencia;
	}

	public String getPorcentaDescuento() {
		return porcentajeDescuento;
	}

	public IsoCmdTransport getIsoCmd() {
		return isoCmd;
	}

	public void setIsoCmd(IsoCmdTransport isoCmd) {
		this.isoCmd = isoCmd;
	}

	public String getProductosCards() {
		if(productosCards == null)
			productosCards = "";
		
		// Both null and "0" are reported as "", meaning no products.
		if( productosCards.equals("0"))
			productosCards = "";
		
		return productosCards;
	}

	public String getSeqRemesa() {
		return this.seqRemesa;
	}
	
	public void setSeqRemesa(String seqRemesa) {
		this.seqRemesa = seqRemesa;
	}

	public String getVoucherRechazoEMV() {
		return voucherRechazoEMV;
		
	}
}
