package ve.com.megasoft.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Panel;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Componente de interfaz USUARIO
 *
 * Esta clase contendra los mensajes de error notificados por el sistema y
 * que por falta de espacio en la interfaz, no pudieron ser incluidos
 * inmediatamente debajo del componente causante.
 */
public class JNotificacion extends Panel
{
	/**
	 * JNotificacion is an AWT panel with one read-only text line, shared by fields to show their
	 * error message.
	 */
	private static final long serialVersionUID = 1L;

	// COMPONENTES GRAFICOS
    private JTextField tf1;

    //COLOR POR DEFECTO UTILIZADO
    private Color defaultColor;

    // CONSTRUCTOR A UTILIZAR SOLO CUANDO SE SABE EL NUMERO DE CARACTERES A INCLUIR EN EL MENSAJE
    public JNotificacion(Color color, int longitud)
    {
        // longitud is the number of columns, which sets the field's width.
        tf1 = new JTextField("", longitud);
        initNotificacion(color);
    }

    // CONSTRUCTOR A UTILIZAR SOLO CUANDO SE SABE EL ANCHO Y EL ALTO A UTILIZAR
    public JNotificacion(Color color, int ancho, int alto)
    {
        tf1 = new JTextField("");
        tf1.setPreferredSize(new Dimension(ancho, alto));
        initNotificacion(color);
    }

    // METODO PARA MOSTRAR EL MENSAJE
    public void setNotificacion(String texto)
    {
        tf1.setText(texto);
        // The field is disabled, so the message is drawn in light gray on black.
        tf1.setBackground(Color.BLACK);
        this.setBackground(Color.BLACK);
    }

    // METODO PARA BORRAR EL MENSAJE
    public void deleteNotificacion()
    {
        tf1.setText("");
        tf1.setBackground(defaultColor);
        this.setBackground(defaultColor);
    }

    // INICIALIZAR EL COMPONENTE
    private void initNotificacion(Color color)
    {
        // Without a color, the panel uses the default JLabel background so it blends in while
        // empty.
        if (color == null)
            defaultColor = new JLabel().getBackground();
        else
            defaultColor = color;

        tf1.setEditable(false);
        // Disabled so the user cannot focus or edit it; text uses the disabled text color set
        // below.
        tf1.setEnabled(false);
        tf1.setBackground(defaultColor);
        tf1.setDisabledTextColor(Color.LIGHT_GRAY);
        tf1.setBorder(null);

        // INCLUIR JTEXTFIELD
        this.add(tf1);
    }
}
