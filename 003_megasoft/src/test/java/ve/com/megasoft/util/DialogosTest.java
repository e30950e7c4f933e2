package ve.com.megasoft.util;

import static org.junit.Assert.assertEquals;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JFormattedTextField;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

// M14: the dialogs open on the display (Xvfb in CI) and a person's mouse and keys, played by an AWT
// Robot from another thread, answer them (the whole job is VPosOtrosTest.m14Dialogos; these helpers
// serve it too).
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
		for (int i = 0; i < 600; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w.isShowing() && (titulo == null ? w instanceof TecladoVirtual : w instanceof Dialog && titulo.equals(((Dialog) w).getTitle()))) {
					Thread.sleep(300); // mapped on the display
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

	public static void click(Component c) throws AWTException
	{
		Robot r = new Robot();
		r.setAutoDelay(40);
		Point p = c.getLocationOnScreen();
		r.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
		r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		r.delay(200);
	}

	/** Presses the button that closes w, again while w stays open (a click lost by the display). */
	public static void cerrar(Window w, String boton) throws Exception
	{
		for (int i = 0; i < 10 && w.isShowing(); i++, Thread.sleep(500))
			click(buscar(w, AbstractButton.class, boton));
	}

	/** Clicks the field, goes to its start and types the digits over the mask. */
	public static void teclear(Component campo, String digitos) throws AWTException
	{
		click(campo);
		Robot r = new Robot();
		r.setAutoDelay(40);
		r.keyPress(KeyEvent.VK_HOME);
		r.keyRelease(KeyEvent.VK_HOME);
		for (char d : digitos.toCharArray()) {
			r.keyPress(KeyEvent.VK_0 + d - '0');
			r.keyRelease(KeyEvent.VK_0 + d - '0');
		}
		r.delay(200);
	}

	/** Runs the person's part on its own thread while the caller blocks in the modal dialog. */
	public static Thread persona(Accion a)
	{
		Thread t = new Thread(() -> {
			try {
				a.hacer();
			} catch (Throwable e) {
				e.printStackTrace();
				for (Window w : Window.getWindows())
					w.dispose(); // the caller, blocked in a modal dialog, goes on and fails
			}
		});
		t.start();
		return t;
	}

	public interface Accion { void hacer() throws Exception; }

	/** The prompt without the virtual keyboard keeps a percentage over the host's until it is mended. */
	@Test(timeout = 60000)
	public void porcentajeSobreElMaximoNoSeAcepta() throws Exception
	{
		persona(() -> {
			Window w = ventana(PROVIMILLAS);
			teclear(buscar(w, JFormattedTextField.class, null), "050");
			click(buscar(w, AbstractButton.class, "Aceptar"));
			teclear(buscar(w, JFormattedTextField.class, null), "009");
			cerrar(w, "Aceptar");
		});
		assertEquals("009", new DialogoSolicitud(null, true, "010", 0).getDato());
	}
}
