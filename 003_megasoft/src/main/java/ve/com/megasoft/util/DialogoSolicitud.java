/*
 * Dialog that asks for one value in a single field and shows itself from its constructor. The
 * constructor sets placement and close handling, then builds the field and the OK button through
 * initComponentes. It then packs, turns the title-bar close into the cancel command and makes the
 * dialog visible. initComponentes registers one JDato in camposForma. actionOK checks each
 * registered field and copies its trimmed text into dato.
 */
package ve.com.megasoft.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;


public class DialogoSolicitud extends DialogoSolicitudDatos 
{
    private static final long serialVersionUID = 1L;
    
    public DialogoSolicitud (JFrame parent, boolean modal,
                             String valor,
                             int timeout) {
        super(parent, modal, timeout);
        
        this.parent = parent;
        x = 250;
        y = 250;
        // valor has to be set before initComponentes runs, since that method passes it to the
        // JDato constructor.
        this.valor = valor;
        // The title-bar close does not dispose the dialog directly; it goes through the window
        // listener added before setVisible.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                        
        cancelButton.setActionCommand(cmdCancel);
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent event) {
                    windowAction(event);    
                }
            });

        setLocationRelativeTo(parent);
        this.setResizable(false);
                
        GridBagLayout grid = new GridBagLayout();
        // buttonPanel is created ahead of initComponentes, which adds the OK button and the
        // spacers to it.
        buttonPanel = new JPanel();
        buttonPanel.setLayout(grid);
    
        initComponentes();
        // pack sizes the dialog from the preferred sizes of the components just added.
        this.pack();
        // The listener is added before setVisible because, for a modal dialog, setVisible(true)
        // blocks until the dialog is hidden, and anything after it runs only once the dialog has
        // closed.
        addWindowListener(new java.awt.event.WindowAdapter() {
                public void windowClosing(java.awt.event.WindowEvent event) {
                    windowAction(cmdCancel);
                }
            });
        this.setVisible(true);
        
        
            
    }

    protected void initComponentes()
    {
        GridBagLayout grid = new GridBagLayout();

        JPanel jpCampos = new JPanel();
        JPanel jContentPane = new JPanel();
        jContentPane.setLayout(new BorderLayout());

        jpCampos.setLayout(grid);
        setTitle("Transacci\u00f3n de Provimillas");
        
        jpCampos.setBounds(new Rectangle(0, 0, 400, 400));
        jpCampos.setBorder(BorderFactory.createEtchedBorder(1));

        // The field is stored at index 0 of camposForma, which actionOK walks; with this single
        // entry that loop runs once.
        JDato tmp = new JDato(1, jpCampos, valor, mensajesPanel);
        camposForma.add(0, tmp);
                
        // One-column grid: an 18-pixel spacer at row 0, OK at row 1 and a 15-pixel spacer at row
        // 2.
        buttonPanel.add(Box.createRigidArea(new Dimension(0, 18)), Util.setGridContraints("gridx=0,gridy=0", GridBagConstraints.WEST,  null));
        buttonPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
              
        okButton = new AppJButton();
        okButton.setText("Aceptar");
        okButton.setActionCommand(cmdOk);
        okButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent event) {
                    windowAction(event);
                }
            });
        okButton.setVerifyInputWhenFocusTarget(true);
        buttonPanel.add(okButton, Util.setGridContraints("gridx=0,gridy=1", GridBagConstraints.WEST,  null));
                
        buttonPanel.add(Box.createRigidArea(new Dimension(0, 15)), Util.setGridContraints("gridx=0,gridy=2", GridBagConstraints.CENTER,  null));
        
        // buttons serves only as a scratch list for equalizeComponentSizes and is emptied right
        // after; here it holds only the OK button.
        buttons.add(okButton);
        equalizeComponentSizes(buttons);
        buttons.removeAllElements();
        
        jContentPane.add(mensajesPanel, BorderLayout.NORTH);
        jContentPane.add(jpCampos, BorderLayout.CENTER);
        jContentPane.add(buttonPanel, BorderLayout.SOUTH);

        this.setContentPane(jContentPane);
    }

    /**
     * When a field's input verifier rejects it, the method paints that field cyan, moves focus to
     * it and returns false; it returns true when every field passes. For a field holding "  42 "
     * that its verifier accepts, dato becomes "42" and the result is true.
     */
    protected boolean actionOK()
    {
        
        JComponent ftf = null;
        JComponent ftfAux = null;
        for (int i = 0; i < camposForma.size(); i++) 
        {
            JDato tmp = (JDato)camposForma.get(i);
            if (tmp.campo instanceof JFormattedTextField)
            {
            	ftf = (JFormattedTextField)tmp.campo;
        		dato = (((JFormattedTextField)ftf).getText()).trim();                       
            }            
            
            if (!ftf.getInputVerifier().verify(ftf))
            {
				ftf.setBackground(Color.CYAN);
				ftf.requestFocusInWindow();
				return false;
            } 
            
            if ((ftfAux != null) &&
                !ftfAux.getInputVerifier().verify(ftfAux))
            {
            	ftfAux.setBackground(Color.CYAN);
                ftfAux.requestFocusInWindow();
                return false;
            }
        }
        
        return true;    
    }
        
  
}
