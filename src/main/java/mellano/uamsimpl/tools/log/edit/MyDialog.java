/*
 * Shows a blocking prompt built from a plain JFrame rather than a JDialog. It disables the parent,
 * shows the window, and then enters a SecondaryLoop, which keeps dispatching events while the
 * caller waits. Every way of closing the window hides and disposes it, re-enables the parent and
 * stores the choice in the static result field. Disposal fires windowClosed, which exits the loop
 * so that the method can return result. Because result is static, its value is shared by all
 * calls. main opens a demo frame that shows the dialog from a menu item.
 */
package mellano.uamsimpl.tools.log.edit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class MyDialog {
	/**
	 * Holds the last choice made. The code that closes the window writes it, and showOptionDialog
	 * reads it only after the loop has exited.
	 */
	private static int result = JOptionPane.CLOSED_OPTION;
	private static boolean exit = false;
	
	/**
	 * Builds a plain JFrame holding the message items and the buttons for optionType. It then
	 * disables the parent, waits until the window is closed and returns result. message and its
	 * elements must not be null.
	 */
	static int showOptionDialog( String name, Frame frame, Component location,
				     Object[] message, int messageType, int optionType  ) {
		exit = false;
		// When no frame is given, a new hidden JFrame is used as the parent, so the later enable
		// and toFront calls have a target.
		Frame parent = ( frame == null )?new JFrame():frame;

		final JFrame dialog = new JFrame( name );
		// The secondary loop lets this call block even on the event dispatch thread, as it does
		// from the menu handler in main, without freezing the rest of the interface.
		final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		dialog.addWindowListener (new WindowAdapter() {
			public void windowClosing(WindowEvent we) { 
				dialog.setVisible(false);
				dialog.dispose();
				parent.setEnabled(true);
				parent.toFront();
				result = JOptionPane.CLOSED_OPTION;
			} 
			// dispose is called on every closing path, so windowClosed is the single place where
			// the loop is exited.
			public void windowClosed(WindowEvent we) {
				loop.exit();
			}
		} );

		JPanel messagePane = new JPanel();
		messagePane.setLayout( new BoxLayout( messagePane, BoxLayout.Y_AXIS ) );
		messagePane.setBorder( BorderFactory.createEmptyBorder(5, 5, 0, 5) );
		
		// Each element becomes one row. A String becomes a label, a Component is added as it is,
		// and anything else becomes a label of its toString. Each row is followed by a 5-pixel
		// gap.
		for( int i=0; i<message.length; i++) {
			if( message[i] instanceof String ) {
				messagePane.add( new JLabel((String)message[i] ) );				
				messagePane.add(Box.createRigidArea(new Dimension(0,5)));
			} else 
			if( message[i] instanceof Component ){
				messagePane.add( (Component)message[i] );				
				messagePane.add(Box.createRigidArea(new Dimension(0,5)));
			} else {
				messagePane.add( new JLabel( message[i].toString() ) );				
				messagePane.add(Box.createRigidArea(new Dimension(0,5)));
			} 
		}
		// Pressing Enter in any text field among the message items acts as OK and yields
		// OK_OPTION.
		for( int i=0; i<message.length; i++)
			if( message[i] instanceof JTextField) {
				((JTextField)message[i]).addActionListener(
				new java.awt.event.ActionListener() {
					public void actionPerformed( ActionEvent e ) {
						dialog.setVisible(false);
						dialog.dispose();
						parent.setEnabled(true);
						parent.toFront();
						result = JOptionPane.OK_OPTION;
					}
				});
			}
			
		// One row, with the columns growing to match the number of buttons and a 12-pixel gap
		// between them.
		JPanel buttons = new JPanel(new GridLayout(1,0,12,12));
		JButton okButton;
		JButton noButton;
		JButton canButton;

		// For YES_NO_CANCEL_OPTION, Yes returns OK_OPTION, which has the same value, 0, as
		// YES_OPTION.
		switch( optionType ) {
			case JOptionPane.OK_CANCEL_OPTION:
				okButton = new JButton("OK");
				okButton.addActionListener(
					new java.awt.event.ActionListener() {
						public void actionPerformed( ActionEvent e ) {
							dialog.setVisible(false);
							dialog.dispose();
							parent.setEnabled(true);
							parent.toFront();
							result = JOptionPane.OK_OPTION;
						}
					});

				buttons.add( okButton );
				
				canButton = new JButton("Cancel");
				canButton.addActionListener(
					new java.awt.event.ActionListener() {
						public void actionPerformed( ActionEvent e ) {
							dialog.setVisible(false);
							dialog.dispose();
							parent.setEnabled(true);
							parent.toFront();
							result = JOptionPane.CANCEL_OPTION;
						}
					});

				buttons.add( canButton );
				break;

			case JOptionPane.YES_NO_CANCEL_OPTION:				
				okButton = new JButton("Yes");
				okButton.addActionListener(
					new java.awt.event.ActionListener() {
						public void actionPerformed( ActionEvent e ) {
							dialog.setVisible(false);
							dialog.dispose();
							parent.setEnabled(true);
							parent.toFront();
							result = JOptionPane.OK_OPTION;
						}
					});
				buttons.add( okButton );

				noButton = new JButton("No");
				noButton.addActionListener(
					new java.awt.event.ActionListener() {
						public void actionPerformed( ActionEvent e ) {
							dialog.setVisible(false);
							dialog.dispose();
							parent.setEnabled(true);
							parent.toFront();
							result = JOptionPane.NO_OPTION;
						}
					});
				buttons.add( noButton );
				
				canButton = new JButton("Cancel");
				canButton.addActionListener(
					new java.awt.event.ActionListener() {
						public void actionPerformed( ActionEvent e ) {
							dialog.setVisible(false);
							dialog.dispose();
							parent.setEnabled(true);
							parent.toFront();
							result = JOptionPane.CANCEL_OPTION;
						}
					});
				buttons.add( canButton );
				break;

			// OK_OPTION has the value 0, the same as YES_NO_OPTION, so passing either one gives a
			// single OK button.
			case JOptionPane.OK_OPTION:				
				okButton = new JButton("OK");
				okButton.addActionListener(
					new java.awt.event.ActionListener() {
						public void actionPerformed( ActionEvent e ) {
							dialog.setVisible(false);
							dialog.dispose();
							parent.setEnabled(true);
							parent.toFront();
							result = JOptionPane.OK_OPTION;
						}
					});
				buttons.add( okButton );
				break;


			// Any other type, for example DEFAULT_OPTION (-1), returns at once without showing
			// anything. The parent has not been disabled yet, so nothing needs undoing.
			default:
				return JOptionPane.CLOSED_OPTION;
		}
		JPanel buttonPane = new JPanel( new FlowLayout(FlowLayout.CENTER) );
		buttonPane.add( buttons, "East" );
		
		JPanel mainPanel = new JPanel( new BorderLayout(10,10) );
		mainPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
		mainPanel.add( messagePane, "Center" );
		mainPanel.add( buttonPane, "South" );
  
		dialog.setContentPane( mainPanel );
		dialog.pack();
		

		if( location != null ) { // center over the location component
			Point pp = location.getLocation();
			Dimension size = location.getSize();
			Dimension mysize = dialog.getSize();
			// The dialog is centred on the component. For example, a component at (100,50) of size
			// 400x400 and a 200x100 dialog give 100+200-100=200 and 50+200-50=200, so the dialog
			// goes to (200,200).
			dialog.setLocation( new Point(pp.x + size.width/2 - mysize.width/2, pp.y + size.height/2 - mysize.height/2) );
		} else {		// locate in the center
			Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension mysize = dialog.getSize();
			// The dialog is centred on the screen. For example, a 1920x1080 screen and a 300x150
			// dialog give (810,465).
			dialog.setLocation( new Point(size.width/2 - mysize.width/2, size.height/2 - mysize.height/2) );
		}
		// Focus goes to the first text field or combo box, whichever comes first in message. The
		// break stops the loop after one.
		for( int i=0; i<message.length; i++)
			if( message[i] instanceof JTextField ) {
				((JTextField)message[i]).requestFocus();
				break;
			} else
			if( message[i] instanceof JComboBox ) {
				((JComboBox)message[i]).requestFocus();
				break;
			}
		// The parent is disabled so that it takes no input while the dialog is open. Every closing
		// path enables it again.
		parent.setEnabled(false);
		dialog.setVisible(true);
		// Returns only after windowClosed has called loop.exit, so result already holds the
		// choice.
		loop.enter();
		return result;
	}

    public static void main(String[] s) {
		final JFrame frame= new JFrame();
		JMenuBar menuBar = new JMenuBar();

		JMenu menu  = new JMenu("Dialog");
		menu.setMnemonic(KeyEvent.VK_D);
		JMenuItem menuItem;

		menuItem = new JMenuItem("New");
        menuItem.setMnemonic(KeyEvent.VK_N);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	String items[] = {"1","2","3", "4","5","6","7"};
            	JComboBox box = new JComboBox(items);            	
            	JTextField text = new JTextField();
            	JTextArea area = new JTextArea();
            	Object array[]= {"This is combobox", box, "This is text field", text, "This is text area", area };
            	// Prints 0 for OK or Enter in the text field, 2 for Cancel and -1 when the window
            	// is closed.
            	int res = showOptionDialog( "Test", frame, frame, array, -1, JOptionPane.OK_CANCEL_OPTION );
            	System.out.println("the result is " + res);
            }
        });
        menu.add( menuItem );
        

		menuBar.add( menu );

		frame.addWindowListener(new WindowAdapter () {
			// Closing the demo frame ends the whole JVM.
			public void windowClosing(WindowEvent e) { System.exit(0); } 
		} );
		
		frame.setJMenuBar( menuBar );
		
		frame.setSize( 400, 400 );
		frame.setVisible( true );
    } // main()
 
}
