/*
 * Button that also fires its action when Enter is pressed while it has keyboard focus; doClick
 * delivers the same action event to listeners as a mouse click.
 */
package ve.com.megasoft.util;


public class AppJButton extends javax.swing.JButton
{
	private static final long serialVersionUID = 1L;

	public AppJButton()
    {
        keyPressedListener();
    }

    public AppJButton(javax.swing.Icon icon)
    {
        super(icon);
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
                	doClick();
            }
        });
    }
}
