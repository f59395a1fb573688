/*
 * Shows a modal dialog built from a JOptionPane holding the given message parts and returns the
 * chosen option. The result comes from two static flags that are reset at each call: closing the
 * window gives CANCEL_OPTION, pressing Enter in any text field gives OK_OPTION, and otherwise the
 * option pane's own value is returned. main opens a small test frame that calls the dialog.
 */
package mellano.uamsimpl.tools.log.edit;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class InputDialog
{
    /**
     * Set by the listeners and read after the modal dialog returns; being static, they are shared
     * by all calls.
     */
    static boolean actionPerformed;
    static boolean windowClosed;

    /**
     * parent may be null, as EventPanel passes; lock is only the component the dialog is centred
     * on.
     */
    static int showOptionDialog(
				String name,
                    		Frame parent,
                    		Component lock,
                    		Object message[],
                    		int messageType,
                    		int optionType)
    {
	actionPerformed = false;
	windowClosed = false;
 	JOptionPane optionPane = new JOptionPane(message,
			messageType, optionType);

 	// Modal, so setVisible(true) below blocks until one of the listeners hides the dialog.
 	final JDialog dialog = new JDialog(parent, name, true);

	// Enter in a text field hides the dialog and counts as OK, without pressing a button.
	for (int i = 0; i < message.length; i++)
	{
	    if (message[i] instanceof JTextField)
	    {
		((JTextField)message[i]).addActionListener(
		new ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			InputDialog.actionPerformed = true;
			dialog.setVisible(false);
		    }
		});
	    }
	}

 	dialog.setContentPane(optionPane);
 	// Closing is left to the window listener, which flags it so the call returns cancel.
 	dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
 	dialog.addWindowListener(new WindowAdapter()
	{
 	    public void windowClosing(WindowEvent we)
	    {
		InputDialog.windowClosed = true;
		dialog.setVisible(false);
 	    }
 	});

 	// A button press changes the pane's value property, which hides the dialog and lets
 	// showOptionDialog read the value.
 	optionPane.addPropertyChangeListener(
		    new PropertyChangeListener()
	{
	    public void propertyChange(PropertyChangeEvent e)
	    {
		String prop = e.getPropertyName();

		if (dialog.isVisible()
				&& (e.getSource() == optionPane)
				&& (prop.equals(JOptionPane.VALUE_PROPERTY)
				||  prop.equals(JOptionPane.INPUT_VALUE_PROPERTY))) {
		    dialog.setVisible(false);
		}
	    }
	});

	dialog.pack();
	dialog.setLocationRelativeTo(lock);

	// Gives focus to the first text field or combo box in the message, whichever comes first.
	for (int i = 0; i < message.length; i++)
	{
	    if (message[i] instanceof JTextField)
	    {
		((JTextField)message[i]).requestFocus();
		break;
	    }
	    else if (message[i] instanceof JComboBox)
	    {
		((JComboBox)message[i]).requestFocus();
		break;
	    }
	}

	dialog.setVisible(true);
	// Runs only after the dialog has been hidden, releasing its window before the result is worked
	// out.
	dialog.dispose();

	// closing the window counts as cancel
	if (windowClosed)
	    return JOptionPane.CANCEL_OPTION;

	if (actionPerformed)
	    return JOptionPane.OK_OPTION;

	// The button pressed is stored as an Integer; the OK button, for example, yields
	// JOptionPane.OK_OPTION.
	int value = ((Integer)optionPane.getValue()).intValue();

	return value;
    }

    /**
     * Test frame whose Dialog > New item shows the dialog with a five-item combo box.
     */
    public static void main(String[] argv)
    {
	JFrame frame = new JFrame();

	JMenuBar menuBar = new JMenuBar();
	JMenu menu = new JMenu("Dialog");
	menu.setMnemonic(KeyEvent.VK_D);

	JMenuItem menuItem = new JMenuItem("New");
	menuItem.setMnemonic(KeyEvent.VK_N);
	menuItem.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
	    {
		String[] items = {"1", "2", "3", "4", "5"};
		JComboBox box = new JComboBox<>(items);
		Object[] array = {"This is combobox", box};
		InputDialog.showOptionDialog("Test", frame, frame, array, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
	    }
	});
	menu.add(menuItem);
	menuBar.add(menu);

	// Closing the test frame ends the program.
	frame.addWindowListener(new WindowAdapter()
	{
	    public void windowClosing(WindowEvent e)
	    {
		System.exit(0);
	    }
	});
	frame.setJMenuBar(menuBar);
	frame.setSize(400,400);
	frame.setVisible(true);
    }
}
