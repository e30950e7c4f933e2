/*
 * Runs a debit purchase under a discount program. Before the normal debit steps it asks
 * ConsultaProvimillas for the discount percentage and payment type. preEnvio may lower that
 * percentage to the caller's limit and adds both to the request. postProceso records the
 * difference and discount amounts. postEnvio, on an approved type "99" payment, shrinks amount and
 * reports the pending balance. The fields porcentaje and tipoProv carry the query result from
 * preProceso to the later steps.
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

/**
 * Clase <code>DProvimillas</code>. Permite realizar una transaccion de Provimillas con todas tarjetas de Debito.
 *
 */

public class DProvimillas extends Debito {

	///////////////////////////////
	////    ATRIBUTOS        /////
	////////////////////////////
	/**
 	 * Tipo Provimillas
 	 */
  	protected String tipoProv = "0";
   	/**
 	 * Porcentaje
 	 */
  	protected int porcentaje = 0;
  	/**
 	 * Porcentaje externo
 	 */
  	protected int porcentajeExterno = 0;
  	/**
 	 * Boleano
 	 */
  	protected boolean pagarMismaTarjeta;




	///////////////////////////////
	////    CONSTRUCTOR        /////
	////////////////////////////
  	/**
  	 * Crear objeto <code>DProvimillas</code>
  	 * @param vtId
  	 * @param numseq
  	 * @param amount
  	 * @param cedula
  	 * @param tipoCuenta
  	 * @param cvv2
  	 * @param banda
  	 * @param sistConfiguracion
  	 * @param tarjeta
  	 * @param porcentajeExterno
  	 * @param pagarMismaTarjeta
  	 * @throws VPosException
  	 */
  	public DProvimillas(String vtId, int numseq, String amount, String cedula, String tipoCuenta, String cvv2, Banda banda, Sistema sistConfiguracion, Pinpad tarjeta, int porcentajeExterno, boolean pagarMismaTarjeta) throws VPosException{
		// The transaction code, type, and authName set after super replace the Debito defaults.
		// They must be in place before preProceso, where Debito.preProceso passes transCode to
		// agregarInfoTranscode.
		super(vtId, numseq, amount, cedula, tipoCuenta, cvv2, banda, sistConfiguracion, tarjeta);
		transCode = 146;
		tipoTxn = "08";
		descTxn = "";
		authName = "P-ProviMillas";
		this.porcentajeExterno = porcentajeExterno;
		this.pagarMismaTarjeta = pagarMismaTarjeta;
	}

	///////////////////////////////
	////    METODOS            /////
	////////////////////////////
  	/**
  	 * Tareas a realizar en el preProceso.
  	 * @throws VPosException
  	 */
  	protected void preProceso() throws VPosException{
  		// The parent runs first so pinBlock and any tipoCuenta change from Debito.preProceso are
  		// ready to pass into the query.
  		super.preProceso();
  		try{
    		ConsultaProvimillas consulta = new ConsultaProvimillas(vtId, sistConfiguracion, track1, track2, amount, cedula, cvv2, pinBlock, tipoCuenta, banda, tarjeta, pagarMismaTarjeta);
    		consulta.procesar();
    		porcentaje = consulta.getPorcentaje();
    		tipoProv = consulta.getTipoProv();
    		// Debito.validar has already run by this point, because Debito.preEnvio validates
    		// before preProceso. The value "99" then goes straight into Ib003, giving "08" + "99"
    		// + "00" = "089900".
    		if(tipoProv.equals("99"))
    			tipoCuenta = "99";
  		}catch(VPosException e){
  			// Only the message is kept; the original exception's stack trace is dropped.
  			throw new VPosException(e.getMessage());
  		}
  	}
  	/**
  	 * Tareas a realizar en el preEnvio.
  	 * @throws VPosException
  	 */
  	protected void preEnvio() throws VPosException{
  		super.preEnvio();

  		// A value of -1 means no external limit. Otherwise the lower value wins: with a queried 10
  		// and an external 5 the request carries 5, and with an external 15 it keeps 10.
  		if(porcentajeExterno != -1)
  			if(porcentajeExterno < porcentaje)
  				porcentaje = porcentajeExterno;

    	mensajeReg.setNombrePrograma("ProviMillas");
    	// These fields are added after super.preEnvio has built reqMessage, so setIsoCmd and
    	// getRequest are repeated to include them.
    	iso.addField("MedioPago", tipoProv);
    	iso.addField("Porc_Desc", porcentaje);
    	mensajeIso.setIsoCmd(iso);
    	reqMessage = mensajeIso.getRequest();
  	}
  	/**
  	 * Tareas a realizar en el postProceso.
  	 * @throws VPosException
  	 */
  	protected void postProceso() throws VPosException {
  		super.postProceso();
  		// A type "99" payment records a difference of 0.00, not the response value.
  		mensajeReg.setMontoDiferencia(tipoProv.equals("99")?"0.00":
    		Util.formatMonto(mensajeIso.getMontoDiferencia()).toString());
    	// Both values are parsed as whole-number strings, so amount "10000" and difference "7500"
    	// give a discount of "2500". A decimal string in either value throws
    	// NumberFormatException.
    	BigInteger descuento = new BigInteger(amount).subtract(new BigInteger(mensajeIso.getMontoDiferencia()));
  		mensajeReg.setMontoDescuento(Util.formatMonto(descuento.toString()).toString());
  	}
  	/**
  	 * @throws VPosException
  	 */
  	@Override
  	protected void postEnvio() throws VPosException {
  		super.postEnvio();
		VPos.logVPos.logMessage("postEnvio DProvimillas: Entrada", this.getClass().toString(), "postEnvio", 1);
  		// Only an approved "00" response of type "99" changes amount.
  		if(respCode.equals("00")){
				if ( tipoProv.equals("99") ) {
					// amount becomes the original total minus the response difference, written in
					// "#.00#" decimal form rather than the earlier digit string. The dialog shows
					// the difference as the pending balance.
					DecimalFormat df = new DecimalFormat("#.00#");
					Double montoTxn = Util.formatMonto(mensajeIso.getMontoDiferencia());
					double montoCancelado = Util.formatMonto(amount) - montoTxn;
	  			amount = df.format(montoCancelado);
	  			if(Sistema.isMessageBox())
	  				OwnOptionPane.showMessageDialog(null, "SALDO PENDIENTE POR CANCELAR :  "+montoTxn+" BS.", "VPOS", 1);
				}
  		}
		VPos.logVPos.logMessage("postEnvio DProvimillas: Salida", this.getClass().toString(), "postEnvio", 1);
  	}
}
