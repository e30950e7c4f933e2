/*
 * Shows option dialogs whose buttons are AppJButtons that also fire on Enter. An instance turns
 * option names into buttons; a click stores the index of the button with the clicked text in valor
 * and disposes the enclosing dialog, and getOpcion reads that index afterwards. The static methods
 * hide JOptionPane's methods of the same signatures and all end in showOptionDialog, which builds
 * a plain JOptionPane, may keep its dialog on top, blocks while it is shown and maps the chosen
 * value to an index. showOptionMultipleDialog gathers several amount fields in one confirm dialog.
 */
package ve.com.megasoft.util;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class OwnOptionPane extends JOptionPane{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Holds only the button most recently made by customBoton; clicks are matched through
	 * opciones, not through this field.
	 */
	private AppJButton boton ;
	/**
	 * Index of the clicked option; it is -1 until a button is clicked and stays -1 if the dialog
	 * is closed any other way.
	 */
	private int valor ;
	/**
	 * Buttons built from the option names in the same order, so their positions are the indices
	 * getOpcion reports.
	 */
	private Object[] opciones ;
	
	public static final int TEXT = 0;
	public static final int AMOUNT = 1;

	public OwnOptionPane(Object message, int messageType, Icon icon, Object[] nomOpciones) {
		super(message, messageType);
		// opciones must be filled before any click, since actEnterActionPerformed searches it; an
		// empty nomOpciones makes opciones[0] throw ArrayIndexOutOfBoundsException.
		opciones = customBoton(nomOpciones);
		setIcon(icon);
		setOptions(opciones);
		setInitialValue(opciones[0]);
		valor = -1 ;
	}
	
	public OwnOptionPane(Object message, int messageType, int optionType,Icon icon, Object[] nomOpciones, Object initialValue) {
		super(message, messageType, optionType);
		opciones = customBoton(nomOpciones);
		setIcon(icon);
		setOptions(opciones);
		setInitialValue(initialValue);
		valor = -1 ;
	}
	
	public static void enterPressesWhenFocused(AppJButton button) {
	      // Binds Enter press and release to the actions that Space press and release trigger, so
	      // Enter clicks the focused button just as Space does.
	      button.registerKeyboardAction(button.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, false)),
	                                    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
	                                    JComponent.WHEN_FOCUSED);
	      button.registerKeyboardAction(button.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, true)),
	                                    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true),
	                                    JComponent.WHEN_FOCUSED);
	}

	
	public Object[] customBoton(Object[] lista){
		// Each element is cast to String, so a non-String name throws ClassCastException; every
		// button gets the same listener, which tells the buttons apart only by their text.
		Object[] listaCustom = new Object[lista.length];
		
		for(int i = 0; i < lista.length; i++){
			String nombre = (String)lista[i];
			boton = new AppJButton();
		    boton.setText(nombre);
		    enterPressesWhenFocused(boton);
		    boton.addActionListener(new java.awt.event.ActionListener() {
		      public void actionPerformed(ActionEvent evt) {
		        actEnterActionPerformed(evt);
		      }
		    });
		    listaCustom[i] = boton;
		}
		
		return listaCustom;
	}
	
	private void actEnterActionPerformed(ActionEvent evt) {
		// The finally block disposes the JDialog that owns this pane's root pane whether or not a
		// match is found, so every click closes the dialog; this requires the pane to be shown
		// inside a JDialog.
		try {
			// The first button whose text equals the clicked button's text wins, so duplicate
			// labels always report the lower index.
			for(int i = 0; i < opciones.length; i++){
				if(((AppJButton)opciones[i]).getText().equals(((AppJButton)evt.getSource()).getText())){
					valor = i;
					return;
				}
			}
		}finally {
			((JDialog)this.getRootPane().getParent()).dispose();
		}
	}
	
	public int getOpcion(){
		return valor ;
	}
	
	public static void showMessageDialog(Component parentComponent, Object message, String title, int messageType, Icon icon) throws HeadlessException {		
		// The returned index is discarded; with null options the pane shows only its default
		// button.
		showOptionDialog(parentComponent, message, title,
				JOptionPane.DEFAULT_OPTION, messageType, icon,
				null, null);
	}
	
	public static void showMessageDialog(Component parentComponent,	Object message, String title, int messageType) throws HeadlessException {
		showMessageDialog(parentComponent, message, title, messageType, null);
	}

	public static int showOptionDialog(Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue) throws HeadlessException {
	    // Follows the steps of JOptionPane.showOptionDialog but calls setOnTop before showing the
	    // dialog.
	    JOptionPane pane = new JOptionPane(message, messageType, optionType, icon, options, initialValue);

	    pane.setInitialValue(initialValue);
	    // Text orientation follows the parent component, or the shared root frame when there is no
	    // parent.
	    pane.setComponentOrientation(((parentComponent == null) ? getRootFrame() : parentComponent).getComponentOrientation());

	    pane.selectInitialValue();
	    
	    JDialog dialog = pane.createDialog(parentComponent, title);
	    
	    //- inicio manejar versiones de java ---
	    setOnTop(dialog, true);
	    
	    // createDialog makes a modal dialog, so setVisible returns only after the user closes it;
	    // the pane's value is read after that.
	    dialog.setVisible(true);
	    dialog.dispose();
	    
	    Object selectedValue = pane.getValue();
	    
	    // A null value means the dialog was closed without a choice, which is reported as -1.
	    if(selectedValue == null){
	    	return -1;
	    }
	    // Without custom options the pane stores an Integer option value, which is returned as it
	    // is; for example, pressing OK in an OK_CANCEL_OPTION dialog gives 0.
	    if(options == null) {
	        if(selectedValue instanceof Integer) {
	            return ((Integer)selectedValue).intValue();
	        }
	        return -1;
	    }
	    
	    int counter = 0;
		int maxCounter = options.length;
		
		// With custom options the result is the index of the first option equal to the chosen
		// value, or -1 when none matches.
		for(; counter < maxCounter; counter++) {
			if(options[counter].equals(selectedValue)) {
				return counter;
			}
		}
		return -1;
	}
	
	private static void setOnTop(JDialog ventana, boolean booleanValue) {
		// Acts only when the java.version property contains "1.5."; any other version string
		// returns at once and leaves the dialog as created.
		String version = System.getProperty("java.version");
		if(version.indexOf("1.5.") == -1)
			return;
			
		try {
			// setAlwaysOnTop is called through reflection; any failure only prints its stack
			// trace, and the dialog is still shown.
			Method method = ventana.getClass().getMethod("setAlwaysOnTop",new Class[]{Boolean.TYPE});
			method.invoke(ventana, new Object[]{new Boolean(booleanValue)});
		}catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return;
	}
	
	public static String[] showOptionMultipleDialog(Component parentComponent, 
			String[] messages, String title, int messageType) {
		// Lays out one column of label and field pairs, one pair per message, in the order given.
		JPanel panel = new JPanel(new GridLayout(0,1));
        AppJFormattedTextField[] jTextFields = new AppJFormattedTextField[messages.length];
        String[] results = new String[messages.length];

        for(int i = 0; i < jTextFields.length; i++) {
        	jTextFields[i] = new AppJFormattedTextField();

            // German number symbols with the pattern #,##0.00 use '.' for grouping and ',' for
            // decimals, so 1234.5 shows as "1.234,50".
            NumberFormat formato = NumberFormat.getNumberInstance(new Locale("de", "DE"));
            DecimalFormat formatoMonto = (DecimalFormat) formato;
            formatoMonto.applyPattern("#,##0.00");
            NumberFormatter enFormat = new NumberFormatter(formatoMonto);
            enFormat.setAllowsInvalid(false);

            formato = NumberFormat.getNumberInstance(new Locale("de", "DE"));
            formatoMonto = (DecimalFormat) formato;
            formatoMonto.applyPattern("#,##0.00");
            NumberFormatter dnFormat = new NumberFormatter(formatoMonto);
            // Both formatters accept values from 1 to 1111111111 and reject invalid edits.
            dnFormat.setMinimum(new Double(1));
            dnFormat.setMaximum(new Double(1111111111));
            dnFormat.setAllowsInvalid(false);

            enFormat.setMinimum(new Double(1));
            enFormat.setMaximum(new Double(1111111111));
            enFormat.setOverwriteMode(true);
            enFormat.setCommitsOnValidEdit(true);

            // The two-argument constructor takes the default formatter first and the display
            // formatter second. So dnFormat serves while the field is being edited, and enFormat,
            // with overwrite mode and commit on each valid edit, serves when the field is not
            // focused.
            DefaultFormatterFactory currFactory =
                new DefaultFormatterFactory(dnFormat, enFormat);
            jTextFields[i].setFormatterFactory(currFactory);
        	
            panel.add(new JLabel(messages[i]));
        	panel.add(jTextFields[i]);
        }
        
        // Uses this class's own showConfirmDialog, so setOnTop applies here too.
        int result = showConfirmDialog(parentComponent, panel, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        
        if (result == JOptionPane.OK_OPTION) {
        	for(int i = 0; i < jTextFields.length; i++) {
        		// Returns each field's text as shown, for example "1.234,50", not a parsed number,
        		// in the order of messages.
        		results[i] = jTextFields[i].getText();	
 	        }

            return results;
        }

        // Returns null on Cancel or when the dialog is closed.
        return null;
	}
	
	public static int showConfirmDialog(Component parentComponent, Object message, String title, int optionType, int messageType) throws HeadlessException {
		// Hides JOptionPane's method of the same signature; returns the Integer option the user
		// picked, or -1 on close.
		return showConfirmDialog(parentComponent, message, title, optionType, messageType, null);
	}
	
	public static int showConfirmDialog(Component parentComponent,	Object message, String title, int optionType,	int messageType, Icon icon) throws HeadlessException {
		return showOptionDialog(parentComponent, message, title,
				optionType, messageType, icon, null, null);
	}
}
