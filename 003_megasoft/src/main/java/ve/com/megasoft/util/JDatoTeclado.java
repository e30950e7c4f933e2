/*
 * Builds the same masked numeric discount-percentage row as a plain input field, plus an on-screen
 * keyboard: an action event on the field, or a mouse click while it is enabled, constructs a
 * TecladoVirtual bound to the field, its mask and the DatosTeclado passed in. The constructor's
 * valor is both the initial text and the upper bound. The InputVerifier keeps focus until the text
 * is non-empty, numeric and not above that bound. On any failure it posts the reason to the
 * JNotificacion and builds a new TecladoVirtual so the value can be corrected.
 */
package ve.com.megasoft.util;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.ParseException;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.MaskFormatter;

import ve.com.megasoft.bean.DatosTeclado;

/**
 * Componente de interfaz USUARIO
 *
 * Esta clase contendra el comportamiento en comun de los cuadros de texto
 * formateados que definen los distintos campos
 */
public class JDatoTeclado extends JComponent
{
	private static final long serialVersionUID = 1L;
	
	// COMPONENTES
    protected JComponent campo;
    protected JNotificacion notificacion;
    /**
     * Holds the most recently built TecladoVirtual; replaced on each click, action event or failed
     * check.
     */
    protected TecladoVirtual tvTeclado = null;
    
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
    /**
     * Passed unchanged to every TecladoVirtual built here.
     */
    protected DatosTeclado datosTeclado;

    // VARIABLES ADICIONALES
    private int id;
    /**
     * Parsed from valor; verify rejects any integer above it.
     */
    private int valorMaximo;
    private MaskFormatter mascara;

    // CONSTRUCTOR
    public JDatoTeclado(int id, JPanel jpComponente, String valor, JNotificacion mensajes, DatosTeclado dtTeclado)
    {
        this.id = id;
        this.mensajes = mensajes;
        this.jpComponente = jpComponente;
        this.datosTeclado = dtTeclado;
        this.valorDefecto = valor;
        // valor must be an integer string or parseInt throws NumberFormatException; for example
        // "100" shows 100 and caps input at 100.
        this.valorMaximo = Integer.parseInt(valor);
        
        etiqueta = new JLabel();

        // initMascara must run first: it creates campo, which the listeners, label and layout all
        // use.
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

        // Overwrite mode keeps the mask's fixed width, and this same mask object is handed to
        // every TecladoVirtual.
        mascara.setOverwriteMode(true);
        mascara.install((JFormattedTextField) campo);
        ((JFormattedTextField) campo).setText(valorDefecto);

        //VERIFICADOR
        campo.setInputVerifier(new FormattedTextFieldVerifier());
        
        ((AppJFormattedTextField) campo).addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                // A disabled field builds no keyboard; both triggers pass the same title, the
                // literal 4, the field and the mask.
                if (campo.isEnabled())
                tvTeclado = new TecladoVirtual(null, true, "Porcentaje de Descuento:", 4, (JFormattedTextField)campo, mascara, datosTeclado);
            }
        });
        
        campo.addMouseListener(new MouseListener(){
            // Only mouseClicked reacts; the other four handlers are empty because MouseListener
            // requires them.
            public void mouseClicked(MouseEvent e)
            {
                if (campo.isEnabled())
                tvTeclado = new TecladoVirtual(null, true, "Porcentaje de Descuento:", 4, (JFormattedTextField)campo, mascara, datosTeclado);
            }
            
            public void mousePressed(MouseEvent e) {}
            public void mouseReleased(MouseEvent e) {}
            public void mouseEntered(MouseEvent e) {}
            public void mouseExited(MouseEvent e) {}
        });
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
         * flag is set with every retorno = false, so any failed check reopens the keyboard.
         * Example with valorMaximo 100: "150" passes the mask and parseInt, but 150 > 100 gives
         * the invalid-value message and a new TecladoVirtual.
         */
        public boolean verify(JComponent input)
        {
            boolean retorno = true;
            boolean flag = false;
            JComponent ftf = null;
            mensajeError = " ";

            if (input instanceof JFormattedTextField)
            {
                ftf = (JFormattedTextField) input;
                String text = ((JFormattedTextField) ftf).getText();
                // Trimming drops the mask's blank placeholders at either end, so " 5 " parses as
                // 5.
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
                        flag = true;
                    }
                }

                // VALIDACION SI EL VALOR ES VALIDO O NO
                if (text.length() < 1)
                {
                    // Runs after the formatter check, so for a blank field this message replaces
                    // "Formato incorrecto.".
                    mensajeError = "El campo no puede ser vacío.";
                    retorno = false;
                    flag = true;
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
                        flag = true;
                    }

                    // After a parse failure aux keeps its initial 0, and only that value is
                    // compared.
                    if (aux > valorMaximo)
                    {
                        mensajeError = "Valor inválido, verifique el dato suministrado.";
                        retorno = false;
                        flag = true;
                    }
                }

            }

            if (retorno)
                mensajes.deleteNotificacion();
            else
            {
                // The message is posted before the keyboard is built, so it is already set while
                // the user corrects the value.
                mensajes.setNotificacion(mensajeError);
                
                // VOLVER A MOSTRAR EL TECLADO PARA CORREGIR EL DATO
                if (flag)
                {                
                    // Because shouldYieldFocus calls verify, each blocked attempt to leave an
                    // invalid field builds another keyboard for it.
                    tvTeclado = new TecladoVirtual(null, true, "Porcentaje de Descuento:", 4, (JFormattedTextField)ftf, mascara, datosTeclado);
                }
            }

            // The background is reset to white after every check, valid or not.
            ftf.setBackground(Color.WHITE);

            return retorno;
        }

        @Override
        public boolean shouldYieldFocus(JComponent input)
        {
            // Focus leaves only when verify passes.
            return verify(input);
        }
    }

    // OBTENER VALOR DEL CAMPO
    public String getCampo()
    {
        String text = "";

        if (campo instanceof JFormattedTextField)
        {
            // Returns the trimmed text, or "" if campo is not a JFormattedTextField.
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
        // Stored in the protected field only; verify reports through mensajes.
        this.notificacion = notificacion;
    }

}
