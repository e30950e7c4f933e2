/*
 * Holds text pieces for a voucher: cedulaManual and the balance label and value start empty, while
 * the copy text has no default and is set by the constructor.
 */
package ve.com.megasoft.bean.transaccion.voucher;

public class VariablesVoucher {

	private String cedulaManual = "";
	private String textoSaldo = "";
	private String valorSaldo = "";
	private String textoCopia;

	public VariablesVoucher (String textDefault) {
		this.textoCopia = textDefault;
	}

	public String getCedulaManual() {
		return cedulaManual;
	}

	public void setCedulaManual(String cedulaManual) {
		this.cedulaManual = cedulaManual;
	}

	public String getTextoCopia() {
		return textoCopia;
	}

	public void setTextoCopia(String textoCopia) {
		this.textoCopia = textoCopia;
	}

	public String getTextoSaldo() {
		return textoSaldo;
	}

	public void setTextoSaldo(String textoSaldo) {
		this.textoSaldo = textoSaldo;
	}

	public String getValorSaldo() {
		return valorSaldo;
	}

	public void setValorSaldo(String valorSaldo) {
		this.valorSaldo = valorSaldo;
	}

}
