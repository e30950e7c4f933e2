package ve.com.megasoft.util;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Base of the request dialogs (DialogoSolicitud, DialogoSolicitudTeclado): the subclass builds its
 * fields in initComponentes and, on an accepted OK, leaves the entered text in dato. Cancel, Escape
 * and the timeout close the dialog through AbstractDialogoBase.
 */
public abstract class DialogoSolicitudDatos extends AbstractDialogoBase {

	private static final long serialVersionUID = 1L;

	protected String cmdOk = CMD_OK;
	protected String cmdCancel = CMD_CANCEL;

	protected transient int x;
	protected transient int y;

	/** Valor inicial mostrado en el campo. */
	protected String valor;
	/** Texto leido del campo. */
	protected String dato = "";

	protected transient AppJButton okButton;
	protected transient JPanel buttonPanel;
	protected transient Vector buttons = new Vector();
	protected transient Vector camposForma = new Vector();
	protected JNotificacion mensajesPanel = new JNotificacion(null, 40);

	/**
	 * @param timeout milisegundos hasta cancelar el dialogo; 0 o menos no lo cancela.
	 */
	public DialogoSolicitudDatos(JFrame parent, boolean modal, int timeout) {
		super(parent, modal, false);
		if (timeout > 0) {
			new Reminder(timeout);
		}
	}

	protected abstract void initComponentes();

	/**
	 * Gives every component the largest preferred width and height among them.
	 */
	protected void equalizeComponentSizes(Vector components) {
		Dimension max = new Dimension(0, 0);
		for (int i = 0; i < components.size(); i++) {
			Dimension d = ((JComponent) components.get(i)).getPreferredSize();
			max.width = Math.max(max.width, d.width);
			max.height = Math.max(max.height, d.height);
		}
		for (int i = 0; i < components.size(); i++) {
			JComponent c = (JComponent) components.get(i);
			c.setPreferredSize(max);
			c.setMinimumSize(max);
			c.setMaximumSize(max);
		}
	}

	public String getDato() {
		return dato;
	}
}
