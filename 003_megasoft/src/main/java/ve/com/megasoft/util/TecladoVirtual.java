/*
 * Provides an on-screen keyboard dialog that edits a copy of a text field's value. Key layouts are
 * tables of label rows held in Vectors; initComponents turns one layout into a GridBag panel of
 * buttons, and end rebuilds the content pane around the cached entry panel and that keyboard
 * panel, so switching layouts with mostrarTeclado keeps the typed text. Each key press goes
 * through keyPressedAction, which clears excMenu, checks transMap and lets keyAction edit
 * campoDestino at the caret. actionOK copies the trimmed result back to campoOrigen, and
 * exceptions from key handling are kept for getExcMenu.
 */
package ve.com.megasoft.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.MaskFormatter;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.DatosTeclado;
import ve.com.megasoft.error.VPosException;

/**
 * The Class TecladoVirtual.
 */
public class TecladoVirtual extends AbstractDialogoBase {
    
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** The adicional. */
    protected String adicional;

    /** The vpos. */
    protected VPos vpos;

    /** The parent. */
    protected transient JFrame parent;

    /** The tipo teclado. */
    protected transient int tipoTeclado;

    /** The trans map. */
    protected transient Map transMap = new HashMap();

    /** The j content pane. */
    protected JPanel jContentPane = new JPanel();

    /** The componentes. */
    protected transient JPanel componentes = new JPanel();

    /** The botones. */
    protected transient Vector botones = new Vector();

    /** The nombre recurso. */
    protected String nombreRecurso;

    /** The exc menu. */
    protected transient Exception excMenu;

    /** The campo origen. */
    protected transient JFormattedTextField campoOrigen;

    /** The campo destino. */
    protected transient JFormattedTextField campoDestino;

    /** The mascara. */
    protected transient MaskFormatter mascara;

    /** The modal. */
    protected boolean modal;

    /** The literal campo. */
    protected transient String literalCampo;

    /** The jl etiqueta. */
    protected JLabel jlEtiqueta;

    /** The alfabetico. */
    protected transient Vector alfabetico = new Vector();

    /** The numerico1. */
    protected transient Vector numerico1 = new Vector();

    /** The numerico2. */
    protected transient Vector numerico2 = new Vector();

    /** The numerico3. */
    protected transient Vector numerico3 = new Vector();

    /** The ab linea1. */
    protected transient String[][] abLinea1 =
        { { "Q", "1", "0" }, { "W", "1", "0" }, { "E", "1", "0" },
            { "R", "1", "0" }, { "T", "1", "0" }, { "Y", "1", "0" },
            { "U", "1", "0" }, { "I", "1", "0" }, { "O", "1", "0" },
            { "P", "1", "0" } };

    /** The ab linea2. */
    protected transient String[][] abLinea2 =
        { { "A", "1", "0" }, { "S", "1", "0" }, { "D", "1", "0" },
            { "F", "1", "0" }, { "G", "1", "0" }, { "H", "1", "0" },
            { "J", "1", "0" }, { "K", "1", "0" }, { "L", "1", "0" },
            { "Backspace", "1", "0", "backspace.gif" } };

    /** The ab linea3. */
    protected transient String[][] abLinea3 =
        { { "Z", "1", "0" }, { "X", "1", "0" }, { "C", "1", "0" },
            { "V", "1", "0" }, { "B", "1", "0" }, { "N", "1", "0" },
            { "M", "1", "0" }, { " ", "1", "0" }, { "Cancelar", "2", "1" } };

    /** The ab linea4. */
    protected transient String[][] abLinea4 = { { "space", "8", "1" }, { "Aceptar", "2", "1" } };

    /** The n1 linea1. */
    protected transient String[][] n1Linea1 =
        { { "7", "1", "0" }, { "8", "1", "0" }, { "9", "1", "0" },
            { "Backspace", "1", "0", "backspace.gif" } };

    /** The n1 linea2. */
    protected transient String[][] n1Linea2 =
        { { "4", "1", "0" }, { "5", "1", "0" }, { "6", "1", "0" },
            { "Cancelar", "1", "0" } };

    /** The n1 linea3. */
    protected transient String[][] n1Linea3 =
        { { "1", "1", "0" }, { "2", "1", "0" }, { "3", "1", "0" },
            { "Aceptar", "1", "0", "", "2" } };

    /** The n1 linea4. */
    protected transient String[][] n1Linea4 =
        { { "ABC", "1", "0" }, { "0", "1", "0" },
            { "Backspace", "1", "0", "backspace.gif" } };

    /** The n2 linea4. */
    protected transient String[][] n2Linea4 = { { "0", "2", "1" }, { ",", "1", "0" } };

    /** The n3 linea4. */
    protected transient String[][] n3Linea4 = { { "0", "3", "1" } };

    /** The jp entrada datos. */
    protected transient JPanel jpEntradaDatos;

    /** The jp linea. */
    protected JPanel[] jpLinea = new JPanel[4];

    /** The jp teclado. */
    protected transient JPanel jpTeclado = new JPanel();

    /** The Constant NULLEXC. */
    protected static final Exception NULLEXC = null;

    /** The datos teclado. */
    private DatosTeclado datosTeclado;

    /** Whether the window closing listener is already registered. */
    private transient boolean cierreRegistrado;

    /**
     * Instantiates a new tecla virtual.
     * 
     * @param parent
     *            the parent
     * @param modal
     *            the modal
     * @param literalCampo
     *            the literal campo
     * @param tipoTeclado
     *            the tipo teclado
     * @param campoOrigen
     *            the campo origen
     * @param mascara
     *            the mascara
     * @param dtTeclado
     *            the dt teclado
     */
    public TecladoVirtual(JFrame parent, boolean modal,
        String literalCampo, int tipoTeclado,
        JFormattedTextField campoOrigen, MaskFormatter mascara, DatosTeclado dtTeclado) {

        // Order matters: initTeclados fills the layout Vectors, and the fields below must be set
        // before mostrarTeclado, because initComponents reads datosTeclado and end builds the
        // entry field from campoOrigen.
        super(parent, modal, false);

        // Drops the label's last character, so "Monto:" becomes "Monto"; an empty label throws
        // StringIndexOutOfBoundsException.
        this.literalCampo = literalCampo.substring(0, literalCampo.length() - 1);

        initTeclados();

        this.parent = parent;
        this.tipoTeclado = tipoTeclado;
        this.campoOrigen = campoOrigen;
        this.mascara = mascara;
        this.datosTeclado = dtTeclado;

        mostrarTeclado(tipoTeclado);

        // Rebuilds the content pane once more after mostrarTeclado already did so; the entry panel
        // and field are cached, so the layout comes out the same.
        end();

        this.setResizable(false);
        pack();

        // If the dialog is modal, setVisible returns only after the dialog is hidden, so the
        // constructor returns once the user is done.
        setVisible(true);
    }

    /**
     * Inits the components.
     * 
     * @param teclado
     *            the teclado
     */
    private void initComponents(Vector teclado) {

        // Builds the button grid for one layout. Element 0 of the Vector is each key's horizontal
        // padding, and elements 1 to 4 are the rows. Each row entry is {label, grid width, wide
        // flag, optional icon marker, optional height}.
        String tecla = null;
        int indice = 0;

        // initComponents runs again on every layout switch, so the close listener is added only
        // once; closing the window sends the same "cmd.cancel" command as the Cancelar key.
        if(!cierreRegistrado) {
            cierreRegistrado = true;
            addWindowListener(new WindowAdapter() {

                public void windowClosing(WindowEvent event) {

                    windowAction("cmd.cancel");
                }
            });
        }

        Border edge = BorderFactory.createRaisedBevelBorder();

        // A fresh panel is built on each call, and end later puts it into the dialog.
        jpTeclado = new JPanel(new GridBagLayout());

        // The padding is "0" for the alphabetic layout and "63" for the numeric ones, and it is
        // used as ipadx below.
        int ancho = Integer.parseInt((String) teclado.get(0));

        for(int i = 0; i < 4; i++) {
            String[][] linea = (String[][]) teclado.get(i + 1);
            int cantProd = linea.length;
            // posX advances by each key's grid width, so keys sit side by side; in the last
            // alphabetic row, for example, "space" covers gridx 0 to 7 and "Aceptar" starts at
            // gridx 8.
            int posX = 0;

            for(int index = 0; index < cantProd; index++) {
                tecla = (String) linea[index][0];
                // Each label maps to itself, and the map is never cleared, so the labels of every
                // layout shown so far stay accepted.
                transMap.put(tecla, tecla);
                int longitud = Integer.parseInt(linea[index][1]);
             
                JButton iconButton = new JButton();
                if(datosTeclado.isBordeTeclado())
                	iconButton.setBorder(edge);
                // A wide flag of "1" gives a preferred width of 100, and any other value gives 50;
                // the height is always 50.
                iconButton.setPreferredSize(new Dimension(50 * ((linea[index][2].equals("1") ? (linea[index][2].equals("1") ? 2 : 1) : 1)), 50));
                // Four-element entries get the backspace image instead of text; the five-element
                // Aceptar entry keeps its text.
                if(linea[index].length == 4)
                    iconButton.setIcon(datosTeclado.getImagenBackspace());
                else
                    iconButton.setText(tecla);
                iconButton.setBackground(new Color(221, 221, 221));
                iconButton.setFont(new Font("Dialog", Font.BOLD, 14));
                iconButton.setForeground(Color.BLACK);
                
                // indice restarts at 0 on every rebuild, so new buttons are inserted at the front
                // of botones, ahead of those from earlier layouts, and get(indice) returns the
                // button just added.
                botones.add(indice, iconButton);
                // A five-element entry spans two rows: in the numeric layouts Aceptar sits at
                // gridx 3 of the third row and also fills that column in the last row, whose keys
                // end before it.
                jpTeclado.add((JButton) botones.get(indice), Util.setGridContraints(
                    "gridx=" + posX + ",gridy=" + i + ",gridwidth=" + longitud + ",gridheight=" + ((linea[index].length == 5) ? "2" : "1") + ",fill=" + GridBagConstraints.BOTH + ",weightx=1.0,weighty=1.0" + ",ipadx=" + ancho + ",ipady=" + 0,
                    GridBagConstraints.CENTER, new Insets(0, 0, 0, 0)));

                ((JButton) botones.get(indice)).setName(tecla);
                ((JButton) botones.get(indice)).addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {

                        try {
                            // The button's name is its label, set above, so the handler knows
                            // which key fired.
                            String tecla = ((JButton) e.getSource()).getName();
                            keyPressedAction(tecla);
                        }
                        catch(VPosException e1) {
                        	// A VPosException is kept for getExcMenu instead of leaving the event
                        	// handler; runtime exceptions are dropped.
                        	excMenu = e1;
                        }
                        catch(RuntimeException e1) {
                        	e1.getMessage();
                        }
                    }
                });

                // Aceptar and Cancelar also get a command and a second listener that passes the
                // event to windowAction, besides the key listener that every button shares.
                if("Aceptar".equals(tecla)) {
                    ((JButton) botones.get(indice)).setActionCommand("cmd.ok");
                    ((JButton) botones.get(indice)).addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent event) {

                            windowAction(event);
                        }
                    });
                    ((JButton) botones.get(indice)).setVerifyInputWhenFocusTarget(true);
                }

                if("Cancelar".equals(tecla)) {
                    ((JButton) botones.get(indice)).setActionCommand("cmd.cancel");
                    ((JButton) botones.get(indice)).addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent event) {

                            windowAction(event);
                        }
                    });
                }

                indice++;
                posX += longitud;
            }
        }

        jpTeclado.setBackground(new Color(215, 215, 215));
    }

    /**
     * Key pressed action.
     * 
     * @param keyChar
     *            the key char
     * @throws VPosException
     *             the v pos exception
     */
    protected void keyPressedAction(String keyChar) throws VPosException {

        // Cleared first, so getExcMenu reports only a failure from the latest key.
        excMenu = NULLEXC;
        // Only labels registered by initComponents reach keyAction.
        if(transMap.containsKey(String.valueOf(keyChar))) {
            keyAction(keyChar);
        }
    }

    /**
     * Mouse listener that forwards clicks on a keyboard button to
     * keyPressedAction.
     * 
     * @see MouseEvent
     */
    public class MyMouseListener extends MouseAdapter {

        /*
         * (non-Javadoc)
         * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
         */
        public void mouseClicked(MouseEvent me) {

            try {
                // Handles a click delivered as a mouse event the same way the buttons' action
                // listener does.
                String tecla = ((JButton) me.getComponent()).getName();
                keyPressedAction(tecla);
            }
            catch(VPosException e) {
            	excMenu = e;
            }
            catch(RuntimeException e) {
                e.getMessage();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see ve.com.megasoft.util.AbstractDialogoBase#actionOK()
     */
    protected boolean actionOK() {

        // Copies the edited text, with outer blanks trimmed, back into the source field, and
        // returns true in every case.
        campoOrigen.setText(campoDestino.getText().trim());
        return true;
    }

    /**
     * This method initializes jpEntradaDatos.
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getEntradaDatos() {

        // Built once and cached, so every end call reuses the same entry panel, and the typed text
        // survives layout switches.
        if(jpEntradaDatos == null) {
            jpEntradaDatos = new JPanel();
            jpEntradaDatos.setLayout(new GridBagLayout());
            jpEntradaDatos.setBackground(new Color(215, 215, 215));

            TitledBorder titledBorder = BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
                " " + literalCampo + " " , TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, Color.BLACK);

            titledBorder.setTitleFont(new Font("Dialog", Font.BOLD, 13));
            jpEntradaDatos.setBorder(titledBorder);
            
            jpEntradaDatos.add(getCampo(), Util.setGridContraints("gridx=0,gridy=1",
                GridBagConstraints.CENTER, new Insets(3, 5, 3, 5)));
        }

        return jpEntradaDatos;
    }

    /**
     * This method initializes campoDestino.
     * 
     * @return javax.swing.JFormattedTextField
     */
    private JFormattedTextField getCampo() {

        // Created once, starting from the source field's trimmed text.
        if(campoDestino == null) {
            campoDestino = new JFormattedTextField();
            campoDestino.setPreferredSize(new Dimension(430, 27));
            campoDestino.setToolTipText("Indique el valor del campo " + literalCampo);
            campoDestino.setText(campoOrigen.getText().trim());
        }

        return campoDestino;
    }

    /**
     * Key action.
     * 
     * @param key
     *            the key
     * @throws VPosException
     *             the v pos exception
     */
    protected void keyAction(String key) throws VPosException {

        String valorCampoDestino = "";

        campoDestino.requestFocusInWindow();
        // The caret position decides where the key acts.
        int pos = campoDestino.getCaretPosition();

        valorCampoDestino = campoDestino.getText();

        // Backspace removes the character before the caret and moves the caret back one place, so
        // "ABCD" with the caret at 2 becomes "ACD" with the caret at 1; with the caret at 0
        // nothing changes.
        if("Backspace".equals(key)) {
            if(pos > 0) {
                valorCampoDestino =
                    valorCampoDestino.substring(0, pos - 1) +
                        valorCampoDestino.substring(pos);
                campoDestino.setText(valorCampoDestino);
                campoDestino.setCaretPosition(pos - 1);
            }
        }
        else if("space".equals(key)) {
            // The space key appends at the end of the text, not at the caret.
            campoDestino.setText(valorCampoDestino + " ");
        }
        else {
            // "123" and "ABC" switch layouts instead of typing; "ABC" goes to the alphabetic
            // layout.
            if("123".equals(key)) {
                tipoTeclado = 2;
                mostrarTeclado(tipoTeclado);
            }
            else {
                if("ABC".equals(key)) {
                    tipoTeclado = 1;
                    mostrarTeclado(tipoTeclado);
                }
                else {
                    // Any other label is inserted at the caret, and the caret moves one place; for
                    // example, "AB" with the caret at 1 and key "7" gives "A7B" with the caret at
                    // 2. A label that starts with a blank, such as the blank key in the third
                    // alphabetic row, inserts nothing.
                    if(key.charAt(0) != ' ') {
                        String tmp = valorCampoDestino.substring(pos);
                        valorCampoDestino =
                            valorCampoDestino.substring(0, pos) + key + tmp;
                        campoDestino.setText(valorCampoDestino);
                        campoDestino.setCaretPosition(pos + 1);
                    }
                }
            }
        }
    }

    /**
     * Inits the teclados.
     */
    private void initTeclados() {

        // Each layout Vector holds the padding value and then four rows; the three numeric layouts
        // share their first three rows and differ only in the last.
        alfabetico.add("0");
        alfabetico.add(abLinea1);
        alfabetico.add(abLinea2);
        alfabetico.add(abLinea3);
        alfabetico.add(abLinea4);

        numerico1.add("63");
        numerico1.add(n1Linea1);
        numerico1.add(n1Linea2);
        numerico1.add(n1Linea3);
        numerico1.add(n1Linea4);

        numerico2.add("63");
        numerico2.add(n1Linea1);
        numerico2.add(n1Linea2);
        numerico2.add(n1Linea3);
        numerico2.add(n2Linea4);

        numerico3.add("63");
        numerico3.add(n1Linea1);
        numerico3.add(n1Linea2);
        numerico3.add(n1Linea3);
        numerico3.add(n3Linea4);
    }

    /**
     * Mostrar teclado.
     * 
     * @param tipo
     *            the tipo
     */
    private void mostrarTeclado(int tipo) {

        // Types 1 to 4 select the alphabetic layout and the three numeric ones; any other value
        // builds no buttons, and end still runs with the previous jpTeclado.
        switch(tipo) {
            case 1:
                initComponents(alfabetico);
                break;
            case 2:
                initComponents(numerico1);
                break;
            case 3:
                initComponents(numerico2);
                break;
            case 4:
                initComponents(numerico3);
                break;
        }

        end();
    }

    /**
     * Sets the lineas.
     */
    private void setLineas() {

        // Puts the current keyboard panel on the second grid row, below the entry panel that end
        // places at row 0.
        componentes.add(jpTeclado, Util.setGridContraints(
            "gridx=0,gridy=1,fill=" + GridBagConstraints.CENTER, GridBagConstraints.CENTER,
            new Insets(0, 0, 0, 0)));
    }

    /**
     * End.
     */
    private void end() {

        // Removes the previous container so the rebuilt one replaces it; adding the cached entry
        // panel to the new container detaches it from the old one.
        getContentPane().remove(componentes);

        componentes = new JPanel(new GridBagLayout());
        componentes.setBackground(new Color(215, 215, 215));
        componentes.add(getEntradaDatos(), Util.setGridContraints(
            "gridx=0,gridy=0,fill=" + GridBagConstraints.CENTER, GridBagConstraints.CENTER,
            new Insets(5, 0, 5, 0)));
        setLineas();

        getContentPane().add(componentes);
        // validate lays out the new components; the dialog is not packed again here, so its size
        // stays as it was.
        validate();
    }

    /**
     * Gets the exc menu.
     * 
     * @return the exc menu
     */
    public Exception getExcMenu() {

        // Returns the exception from the last key press, or null if that key raised none.
        return excMenu;
    }
}
