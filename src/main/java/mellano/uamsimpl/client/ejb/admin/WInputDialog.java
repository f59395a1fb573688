/*
 * Shows a modal option dialog whose message may contain text fields and combo boxes, and reports
 * how it was left. Closing the window gives CANCEL_OPTION, Enter in any text field gives
 * OK_OPTION, and otherwise the option pane's own value is returned. The outcome is recorded in two
 * static flags that each call resets first, so they only describe the latest call.
 */
package mellano.uamsimpl.client.ejb.admin;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

// a possible solution to delegate dialog's Ok of Cancel button to
//text field or combox
public class WInputDialog 
{
    /**
     * Set by the Enter listener and checked after the modal dialog returns.
     */
    static boolean actionPerformed = false;
    static boolean windowClosed = false;
    
    static int showOptionDialog(String name, Frame parent, Component lock, 
            Object[] message, int messageType, int optionType)
    {
        actionPerformed = false;
        windowClosed = false;
        
        final JOptionPane optionPane = new JOptionPane(message, 
                messageType, optionType);
        
        final JDialog dialog = new JDialog(parent, name, true);

        final ActionListener enterListener = new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                actionPerformed = true;
                dialog.setVisible(false);
            }
        };

        // provide default processing of input from text field or combox 
        for(int i=0; i<message.length; i++)
        {
            // Every text field in the message gets the Enter listener, which hides the dialog and
            // marks the input as accepted.
            if (message[i] instanceof JTextField)
            {
                ((JTextField)message[i]).addActionListener(enterListener);
            }
        }

        dialog.setContentPane(optionPane);
        // Closing is handled by the listener below, so a window close can be told apart from a
        // button press.
        dialog.setDefaultCloseOperation(
            JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() 
        {
            public void windowClosing(WindowEvent we) 
            {
                windowClosed = true;
                dialog.setVisible(false);
            }
        });

        optionPane.addPropertyChangeListener(
            new PropertyChangeListener() 
        {
            public void propertyChange(PropertyChangeEvent e) 
            {
                String prop = e.getPropertyName();

                // Hides the dialog once a button sets the pane's value; the visibility check keeps
                // events that arrive after hiding from acting again.
                if (dialog.isVisible() 
                        && (e.getSource() == optionPane)
                        && (prop.equals(JOptionPane.VALUE_PROPERTY) ||
                        prop.equals(JOptionPane.INPUT_VALUE_PROPERTY)))
                {
                    dialog.setVisible(false);
                }
            }
        });

        dialog.pack();
        dialog.setLocationRelativeTo(lock);
        // Focus goes to the first text field or combo box in message order, and the loop stops at
        // whichever comes first.
        for(int i=0; i<message.length; i++)
        {
            if (message[i] instanceof JTextField)
            {
                ((JTextField)message[i]).requestFocus();
                break;
            }

            if (message[i] instanceof JComboBox)
            {
                ((JComboBox)message[i]).requestFocus();
                break;
            }
        }
        // Blocks here until one of the three paths hides the dialog.
        dialog.setVisible(true);
        dialog.dispose();
        for(int i=0; i<message.length; i++)
        {
            if (message[i] instanceof JTextField)
            {
                ((JTextField)message[i]).removeActionListener(enterListener);
            }
        }

        // after return from dialog.setVisible() attributes are set up 

        if (windowClosed)
        {
            // A window close takes precedence over Enter if both flags were set.
            return JOptionPane.CANCEL_OPTION;
        }
    
        if (actionPerformed)
        {
            return JOptionPane.OK_OPTION;
        }

        // return button
        Integer value = (Integer)optionPane.getValue();
        // Otherwise the result is the Integer the option pane stored for the pressed button.
        return value.intValue();   
    }

}
