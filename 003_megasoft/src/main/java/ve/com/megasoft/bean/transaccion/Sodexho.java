package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

/**
 * Esta clase proporciona un conjunto de metodos para ejecutar una transaccion
 * en Sodexho
 * 
 */
public class Sodexho extends Debito {

	/**
	 * Contructor que ejecuta una transaccion de Sodexho
	 * 
	 * @param vtId
	 *            Terminal
	 * @param numseq
	 *            Numero secuencial de la transaccion
	 * @param amount
	 *            Monto de la transaccion
	 * @param cedula
	 *            CI/RIF asociada a la tarjeta de debito
	 * @param tipoCuenta
	 *            Tipo de cuenta a debitar
	 * @param cvv2
	 *            Codigo de seguridad de la tarjeta de debito
	 * @param banda
	 *            Informacion leida de la tarjeta de debito o credito
	 * @param sistConfiguracion
	 *            Informacion de configuracion de la aplicacion
	 * @param tarjeta
	 *            Dispositivo para leer los datos de la tarjeta
	 * @throws VPosException
	 */
	public Sodexho(String vtId, int numseq, String amount, String cedula,
			String tipoCuenta, String cvv2, Banda banda,
			Sistema sistConfiguracion, Pinpad tarjeta) throws VPosException {
		super(vtId, numseq, amount, cedula, tipoCuenta, cvv2, banda,
				sistConfiguracion, tarjeta);
		transCode = 147;
		tipoTxn = "40";
		// The tipo string also serves as the description. authName is fixed for every transaction
		// of this type.
		tipo = "Sodhexo";
		descTxn = tipo;
		authName = "P-ProviMillas";
	}
}
