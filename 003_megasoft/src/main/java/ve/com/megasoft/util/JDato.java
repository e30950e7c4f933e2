/*
 * Builds a labelled, masked numeric input row for a discount percentage on a caller's panel,
 * placed at grid row id through Util.setGridContraints. The constructor's valor is both the
 * initial text and the upper bound checked on input. A MaskFormatter in overwrite mode shapes
 * typing. An InputVerifier keeps focus in the field until its text is non-empty, numeric and not
 * above that bound, and reports the reason through the JNotificacion given to the constructor.
 */
package ve.com.megasoft.util;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.text.ParseException;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.MaskFormatter;

/**
 * Componente de interfaz USUARIO
 *
 * Esta clase contendra el comportamiento en comun de los cuadros de texto
 * formateados que definen los distintos campos
 */
public class JDato extends JComponent
{
	private static final long serialVersionUID = 1L;
	
	// CONSTANTE
    static final String CERO = "0";

    // COMPONENTES
    protected JComponent campo;
    /**
     * Set only through setNotificacion; verify reports through mensajes instead.
     */
    protected JNotificacion notificacion;

    // OBJETOS AUXILIARES
    private JPanel jpComponente;
    private JLabel etiqueta;
    /**
     * Panel that verify fills with an error message or clears.
     */
    private JNotificacion mensajes;
    private String valorDefecto;
    /**
     * Message chosen by verify; reset to a single space on each call.
     */
    private String mensajeError;

    // VARIABLES ADICIONALES
    private int id;
    /**
     * Parsed from the constructor's valor; verify rejects any integer above it.
     */
    private int valorMaximo;
    private MaskFormatter mascara;

    // CONSTRUCTOR
    public JDato(int id, JPanel jpComponente, String valor, JNotificacion mensajes)
    {
        this.id = id;
        this.mensajes = mensajes;
        this.jpComponente = jpComponente;
        this.valorDefecto = valor;

        // valor must be an integer string or parseInt throws NumberFormatException; for example
        // "100" shows 100 and caps input at 100.
        this.valorMaximo = Integer.parseInt(valor);
        etiqueta = new JLabel();

        // Order matters: initMascara creates campo, which initComponente then labels and adds to
        // the panel.
        initMascara();
        initComponente();
    }

    // INICIALIZAR MASCARA A UTILIZAR
    protected void initMascara()
    {
        campo = new AppJFormattedTextField();

        // FORMATEADOR
        try
        {
            // In a MaskFormatter pattern '#' accepts one digit; the pattern comes from
            // initStringMascara.
            mascara = new MaskFormatter(initStringMascara('#'));
        }
        catch (ParseException ex)
        {
            ex.getMessage();
        }

        // Overwrite mode replaces the character under the caret instead of shifting the rest,
        // keeping the mask's fixed width.
        mascara.setOverwriteMode(true);
        mascara.install((JFormattedTextField) campo);
        ((JFormattedTextField) campo).setText(valorDefecto);

        // VERIFICADOR
        campo.setInputVerifier(new FormattedTextFieldVerifier());
    }

    // PONER EL COMPONENTE EN SU LUGAR EN LA INTERFAZ
    private void initComponente()
    {
        etiqueta.setText("Porcentaje de Descuento:");
        etiqueta.setDisplayedMnemonic('P');
        // Links the label to the field, so the 'P' mnemonic moves focus to it.
        etiqueta.setLabelFor(campo);

        campo.setToolTipText("Introduzca el porcentaje de descuento que desea aplicar a la compra");

        // Label in column 0 and field in column 1 of row id, so components with different ids take
        // separate rows.
        jpComponente.add(etiqueta, Util.setGridContraints("gridx=0,gridy=" + id, GridBagConstraints.EAST, new Insets(11, 12, 5, 12)));
        jpComponente.add(campo, Util.setGridContraints("ipadx=20,gridx=1,gridy=" + id, GridBagConstraints.WEST, new Insets(11, 8, 5, 12)));
    }

    // INICIALZAR LA MASCARA
    private String initStringMascara(char caracter)
    {
        return Util.repeat(caracter, 3);
    }

    // VERIFICAR SI UN DATO ESTA FORMATEADO CORRECTAMENTE
    public class FormattedTextFieldVerifier extends InputVerifier
    {

        /**
         * Checks run in order and each failure overwrites mensajeError, so the last failing
         * check's message is shown. Example with valorMaximo 100: "150" passes the mask and
         * parseInt, but 150 > 100 gives the invalid-value message; "1 5" fails parsing, leaving
         * "Formato incorrecto.".
         */
        public boolean verify(JComponent input)
        {
            boolean retorno = true;
            JComponent ftf = null;
            mensajeError = " ";

            if (input instanceof JFormattedTextField)
            {
                ftf = (JFormattedTextField) input;
                String text = ((JFormattedTextField) ftf).getText();
                // Trimming drops the mask's blank placeholders at either end, so a partly filled
                // value such as " 5 " parses as 5.
                text = text.trim();
                JFormattedTextField.AbstractFormatter formatter = ((JFormattedTextField) ftf).getFormatter();

                if (formatter != null)
                {
                    try
                    {
                        formatter.stringToValue(text);
                    }
                    catch (ParseException pe)
                    {
                        // FORMATEO INCORRECTO
                        mensajeError = "Formato incorrecto.";
                        retorno = false;
                    }
                }

                // VALIDACION SI EL VALOR ES VALIDO O NO
                if (text.length() < 1)
                {
                    // Runs after the formatter check, so for a blank field this message replaces
                    // "Formato incorrecto.".
                    mensajeError = "El campo no puede ser vacío.";
                    retorno = false;
                }
                // VERIFICAR QUE EL VALOR NO SUPERE EL MAXIMO PERMITIDO
                else
                {
                    int aux = 0;
                    try
                    {
                        aux = Integer.parseInt(text);
                    }
                    catch (NumberFormatException nfe)
                    {
                        // UN BLANCO ENTRE DIGITOS
                        mensajeError = "Formato incorrecto.";
                        retorno = false;
                    }

                    // After a parse failure aux keeps its initial 0, and only that value is
                    // compared.
                    if (aux > valorMaximo)
                    {
                        mensajeError = "Valor inválido, verifique el dato suministrado.";
                        retorno = false;
                    }
                }

            }

            // Clearing on success keeps an earlier error from lingering.
            if (retorno)
                mensajes.deleteNotificacion();
            else
                mensajes.setNotificacion(mensajeError);

            // The background is reset to white after every check, valid or not.
            ftf.setBackground(Color.WHITE);

            return retorno;
        }

        @Override
        public boolean shouldYieldFocus(JComponent input)
        {
        	// Focus leaves only when verify passes, so an invalid value keeps the user in the
        	// field.
        	return verify(input);
        }
    }

    // OBTENER VALOR DEL CAMPO
    public String getCampo()
    {
        // Returns the trimmed text, or "" if campo is not a JFormattedTextField.
        String text = "";

        if (campo instanceof JFormattedTextField)
        {
            text = ((JFormattedTextField) campo).getText().trim();
        }

        return text;
    }

    // SETEAR VALOR AL CAMPO
    public void setCampo(String text, boolean foco)
    {
        JComponent ftf = null;

        if (campo instanceof JFormattedTextField)
        {
            ftf = (JFormattedTextField) campo;

            ((JFormattedTextField) ftf).setText(text);
        }

        // Focus is requested only on request, after the new text is set.
        if (foco)
        {
            ftf.requestFocusInWindow();
        }
    }

    // CARGAR NOTIFICACION AL COMPONENTE
    public void setNotificacion(JNotificacion notificacion)
    {
        this.notificacion = notificacion;
    }
}
