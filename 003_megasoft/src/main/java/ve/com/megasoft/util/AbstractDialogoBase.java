/*
 * Base dialog that sends every close request through windowAction. The cancel button, the Escape
 * key and the Reminder timer all send the cancel command. The OK command asks the subclass's
 * actionOK whether to close. buttonFlag is true only when actionOK accepted, and callers read it
 * through isButtonFlag once the dialog is hidden and disposed.
 */
package ve.com.megasoft.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;



public abstract class AbstractDialogoBase extends JDialog {

	private static final long serialVersionUID = 1L;
	protected transient AppJButton cancelButton = new AppJButton();
	
	protected transient boolean buttonFlag;

	protected static final String CMD_CANCEL = "cmd.cancel";
	protected static final String CMD_OK = "cmd.ok";
	protected static final String CMD_OTRO = "cmd.otro";

	
    protected transient JFrame parent;
    protected transient int ejeX;
	protected transient int ejeY;
    
    public AbstractDialogoBase (JFrame parent, boolean modal, boolean gui4690)
	{
        // With gui4690 set, the owner is a new JFrame instead of parent and the dialog is always
        // modal; otherwise parent and modal are used as given.
        super(gui4690 ? new JFrame() :parent, gui4690 ? true : modal);
        
        this.parent = parent;
        ejeX = 250;
        ejeY = 250;
        cancelButton.setActionCommand(CMD_CANCEL);
        cancelButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent event)
            {
                windowAction(event);
            }
        });

        setLocation(ejeX, ejeY);
        this.setResizable(false);        
        

    }

    // Escape key acts as cancel
    protected JRootPane createRootPane()
    {
        // JDialog's constructor calls this override during super(), before the instance fields
        // here are set, so it uses only the static command and calls windowAction when the key is
        // pressed.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rootPane = new JRootPane();
        ActionListener actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                windowAction(CMD_CANCEL);
            }
        };
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }

    /**
     * An ActionEvent supplies its action command; any other object supplies its toString. Cancel
     * closes with buttonFlag false. OK closes only if actionOK returns true. Other commands, such
     * as CMD_OTRO, leave the dialog open and buttonFlag unchanged.
     */
    protected void windowAction(Object actionCommand)
	{
		boolean closeWindow = false;

		try
		{
			String cmd = null;
			if (actionCommand != null)
			{
				if (actionCommand instanceof ActionEvent)
					cmd = ((ActionEvent) actionCommand).getActionCommand();
				else
					cmd = actionCommand.toString();
			}			
			if (cmd.equals(CMD_CANCEL))
			{
				closeWindow = true;
				buttonFlag = false;
			}
			else if (cmd.equals(CMD_OK))
			{
				closeWindow = actionOK(); 
				buttonFlag = closeWindow;
			}
		}
		finally
		{
			if (closeWindow)
			{				
				this.setVisible(false);
				this.dispose();
			}
		}
	}

    public boolean isButtonFlag()
	{
		return buttonFlag;
	}

    protected abstract boolean actionOK();

    // Cancels the dialog after the given delay
    class Reminder
    {
      private final transient Timer timer = new Timer();
      
      public Reminder(int miliseconds)
      {
          timer.schedule(new RemindTask(), miliseconds);
      }
      class RemindTask extends TimerTask
	    {
	      public void run()
	      {
	        windowAction(CMD_CANCEL);
	        // Cancelling after the single run lets the timer's non-daemon background thread end.
	        timer.cancel();
	      }
	    }
    }
}
