package ve.com.megasoft.bean;

/**
 * Clase que encapsula los datos del cajero que realiza la operacion. El programa del punto de venta
 * lo entrega a VPos con setCajero.
 */
public class Cajero {

	/**
	 * Cedula del cajero; las transacciones Juntos la envian como id del operador ("0" si es nula o vacia).
	 */
	private String cedula;

	public String getCedula() {
		return cedula;
	}

	public void setCedula(String cedula) {
		this.cedula = cedula;
	}
}
