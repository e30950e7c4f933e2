/*
 * Formatted text field where Enter moves focus to the next component. Gaining focus selects the
 * text and losing focus clears the selection.
 */
package ve.com.megasoft.util;

import java.awt.event.FocusEvent;


public class AppJFormattedTextField extends javax.swing.JFormattedTextField
{
	private static final long serialVersionUID = 1L;

	public AppJFormattedTextField()
    {
        keyPressedListener();
    }

    void keyPressedListener()
    {
    	addKeyListener(new java.awt.event.KeyAdapter()
		{
            public void keyPressed(java.awt.event.KeyEvent evt)
            {
                int key = evt.getKeyCode();
                if (key == java.awt.event.KeyEvent.VK_ENTER)
                	transferFocus();
            }
        });
    }

    @Override
    protected void processFocusEvent(FocusEvent e)
    {
        
        super.processFocusEvent(e);
        String tmp = (getText().trim());
        if (e.getID() == FocusEvent.FOCUS_GAINED)
        {
            // The length comes from the trimmed text, so for "12  " it selects indexes 0 to 2 and
            // leaves the trailing spaces unselected.
            this.select(0, tmp.length());
        } else
        {
            this.select(0, 0);
        }
    }
}
