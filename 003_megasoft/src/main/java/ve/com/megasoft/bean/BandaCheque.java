/*
 * Holds a cheque number and account number for a cheque transaction, or only a message; the
 * account number must have at least 20 characters.
 */
package ve.com.megasoft.bean;

import ve.com.megasoft.error.VPosException;

public class BandaCheque {
	
	private String numeroCheque;
	private String numeroCuenta;
	private String mensaje = null;	
	private String cuentaEncriptada;
	
	public BandaCheque(String numeroCheque, String numeroCuenta) throws VPosException {
		
		this.numeroCheque = numeroCheque;
		this.numeroCuenta = numeroCuenta;
		// The check runs after both fields are assigned, and a null account number throws
		// NullPointerException rather than VPosException "GA".
		if (numeroCuenta.length() < 20)
			throw new VPosException("GA");		
	}

	public BandaCheque(String mensaje) {
		
		this.mensaje = mensaje;
	}
	
	public String getNumeroCheque() {
		return numeroCheque;
	}

	public String getNumeroCuenta() {
		return numeroCuenta;
	}
	
	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}
	
	public String getCuentaEncriptada() {
		return cuentaEncriptada;
	}
}
