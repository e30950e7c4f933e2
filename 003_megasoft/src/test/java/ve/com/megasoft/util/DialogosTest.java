package ve.com.megasoft.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.locks.LockSupport;

import javax.swing.AbstractButton;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

// M14: the dialogs open on the display and a person on another thread answers them through their
// components. The whole job is VPosOtrosTest.m14Dialogos; these helpers serve it too.
public class DialogosTest
{
	public static final String PROVIMILLAS = "Transacci\u00f3n de Provimillas";

	@BeforeClass
	public static void pantalla()
	{
		Assume.assumeFalse("sin pantalla (DISPLAY)", GraphicsEnvironment.isHeadless());
	}

	/** Waits for the showing window of that title (or, with null, for the virtual keyboard). */
	public static Window ventana(String titulo) throws InterruptedException
	{
		for (int i = 0; i < 300; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w.isShowing() && (titulo == null ? w instanceof TecladoVirtual : w instanceof Dialog && titulo.equals(((Dialog) w).getTitle()))) {
					Thread.sleep(300); // in its modal loop
					return w;
				}
		throw new AssertionError("no se abrio la ventana " + titulo);
	}

	/** The first component of that class (and button text, when given) inside c. */
	public static <T extends Component> T buscar(Container c, Class<T> clase, String texto)
	{
		for (Component x : c.getComponents()) {
			if (clase.isInstance(x) && (texto == null || texto.equals(((AbstractButton) x).getText()) || texto.equals(x.getName())))
				return clase.cast(x);
			T t = x instanceof Container ? buscar((Container) x, clase, texto) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	/** Presses the button, or clicks the field, on the event thread (not waiting for a modal window it opens). */
	public static void click(Component c)
	{
		SwingUtilities.invokeLater(() -> {
			if (c instanceof AbstractButton)
				((AbstractButton) c).doClick();
			else
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
		});
	}

	/** Presses the button that closes w, and fails when w stays open. */
	public static void cerrar(Window w, String boton) throws Exception
	{
		click(buscar(w, AbstractButton.class, boton));
		for (int i = 0; w.isShowing(); i++, Thread.sleep(100))
			if (i == 50)
				throw new AssertionError("no se cerro con " + boton);
	}

	/** Types the digits over the mask from the field's start, by key events sent to the field. */
	public static void teclear(Component campo, String digitos)
	{
		SwingUtilities.invokeLater(() -> {
			campo.dispatchEvent(new KeyEvent(campo, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED));
			for (char d : digitos.toCharArray())
				campo.dispatchEvent(new KeyEvent(campo, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, d));
		});
	}

	/** The person's part, on its own thread while the caller blocks in the modal dialogs. */
	public static class Persona extends Thread
	{
		Accion accion;
		volatile Throwable fallo;
		volatile boolean listo;

		public Persona(Accion a)
		{
			accion = a;
			start();
		}

		public void run()
		{
			try {
				accion.hacer();
			} catch (Throwable e) {
				for (fallo = e; !listo; LockSupport.parkNanos(100000000)) // the caller's dialogs close as they open
					for (Window w : Window.getWindows())
						w.dispose();
			}
		}

		/** After the caller's call: fails with the person's failed step. */
		public void fin() throws Exception
		{
			listo = true;
			join();
			if (fallo != null)
				throw new AssertionError(fallo);
		}
	}

	public interface Accion { void hacer() throws Exception; }

	/** The prompt without the virtual keyboard keeps a percentage over the host's until it is mended. */
	@Test(timeout = 60000)
	public void porcentajeSobreElMaximoNoSeAcepta() throws Exception
	{
		Persona p = new Persona(() -> {
			Window w = ventana(PROVIMILLAS);
			teclear(buscar(w, JFormattedTextField.class, null), "050");
			click(buscar(w, AbstractButton.class, "Aceptar"));
			teclear(buscar(w, JFormattedTextField.class, null), "009");
			cerrar(w, "Aceptar");
		});
		String dato = new DialogoSolicitud(null, true, "010", 0).getDato();
		p.fin();
		assertEquals("009", dato);
	}

	/** A digit deleted in the middle leaves the mask's blank: OK shows the format message; the title bar's close cancels. */
	@Test(timeout = 60000)
	public void digitoBorradoYCierreDeLaVentana() throws Exception
	{
		Persona p = new Persona(() -> {
			Window w = ventana(PROVIMILLAS);
			JFormattedTextField campo = buscar(w, JFormattedTextField.class, null);
			SwingUtilities.invokeAndWait(() -> {
				campo.setCaretPosition(1);
				campo.dispatchEvent(new KeyEvent(campo, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
			});
			click(buscar(w, AbstractButton.class, "Aceptar"));
			Thread.sleep(500);
			assertEquals("Formato incorrecto.", buscar(buscar(w, JNotificacion.class, null), JTextField.class, null).getText());
			SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
			for (int i = 0; w.isShowing(); i++, Thread.sleep(100))
				if (i == 50)
					throw new AssertionError("no se cerro desde la barra de titulo");
		});
		DialogoSolicitud d = new DialogoSolicitud(null, true, "010", 0);
		p.fin();
		assertFalse(d.isButtonFlag());
	}
}
