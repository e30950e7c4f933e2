package ve.com.megasoft.comm.serial;

import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.util.Util;

/**
 * Pinpad Ingenico ([pinpad] tipo 4): los comandos de JadeAdvantage, con una espera entre la
 * Key Maestra y el comando siguiente (pinBlock). Sus ajustes propios se leen de ingenico.ini,
 * seccion [ingenico], a traves de Sistema.getConfPinpadIngenico().
 */
public class Ingenico extends JadeAdvantage {

	/**
	 * Milisegundos de espera entre dos comandos seguidos (masterKey y pinBlock), clave
	 * milisegundosEsperaEntreComandos como en verifone.ini; 500 si falta.
	 */
	private int esperaEntreComandos;

	public Ingenico(Sistema sistema, String vtId) {

		super(sistema, vtId);
		esperaEntreComandos = Sistema.getConfPinpadIngenico().getInt("ingenico", "milisegundosEsperaEntreComandos", 500);
	}

	public Ingenico(Sistema sistema, String vtId, int typeTransaction, String montoRecibido, String montoAvance) {

		super(sistema, vtId, typeTransaction, montoRecibido, montoAvance);
		esperaEntreComandos = Sistema.getConfPinpadIngenico().getInt("ingenico", "milisegundosEsperaEntreComandos", 500);
	}

	/** <br>Propósito: Cargar Key Maestra en POS y esperar antes del comando siguiente
	    <br>Campos: indice de keys [nro]
	 **/
	public String masterKey(int posicion) throws SerialConnectionException {

		String retorno = super.masterKey(posicion);
		Util.sleep(esperaEntreComandos);
		return retorno;
	}
}
