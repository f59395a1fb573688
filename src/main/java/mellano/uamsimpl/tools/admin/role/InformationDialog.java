/*
 * Shows a modal message box with one label per string above an Ok button, centred over the owner
 * frame. The openInfoDialog methods set the shared GeneralLock.locked flag before showing it. exit
 * clears the flag on Ok or window close, so only one such dialog is open at a time. Because the
 * dialog is modal, setVisible(true) blocks until exit disposes it.
 */
package mellano.uamsimpl.tools.admin.role;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class InformationDialog extends Dialog
{

	public InformationDialog(Frame frame, String title, String info[])
	{
		super(frame, title, true);
		setLayout(new BorderLayout(12, 12));
		addWindowListener(new WindowAdapter()
        {
        	public void windowClosing(WindowEvent windowevent)
        	{
        		exit();
        	}

        });
		Panel buttons = new Panel();
		Button ok = new Button("Ok");
		ok.addActionListener(new ActionListener()
        {
        	public void actionPerformed(ActionEvent actionevent)
			{
				exit();
			}

		});
		buttons.add(ok);
		Panel pan = new Panel(new BorderLayout(12, 12));
		pan.add("West", ok);
		Panel pan1 = new Panel();
		pan1.add(pan);
		Panel msg = new Panel(new GridLayout(0, 1, 12, 12));
		// Alignment 1 is Label.CENTER; a GridLayout with zero rows stacks the labels in one
		// column.
		for(int i = 0; i < info.length; i++)
			msg.add(new Label(info[i], 1));

		add("Center", msg);
		add("South", pan1);
		Point p = frame.getLocation();
		Dimension d1 = frame.getSize();
		pack();
		Dimension d2 = getSize();
		// A frame at (100, 100) sized 400x300 with a 200x100 dialog gives (100+200-100,
		// 100+150-50) = (200, 200).
		setLocation(p.x + d1.width / 2 - d2.width / 2, p.y + d1.height / 2 - d2.height / 2);
		setResizable(false);
	}

	protected void exit()
	{
		GeneralLock.locked = false;
		dispose();
	}

	public static void openInfoDialog(Frame f, String t, String m)
	{
		// While the lock is held nothing is shown.
		if(GeneralLock.locked)
		{
			return;
		} else
		{
			GeneralLock.locked = true;
			new InformationDialog(f, t, new String[] {
				m
			}).setVisible(true);
			return;
		}
	}

	public static void openInfoDialog(Frame f, String t, String m[])
	{
		if(GeneralLock.locked)
		{
			return;
		} else
		{
			GeneralLock.locked = true;
			new InformationDialog(f, t, m).setVisible(true);
			return;
		}
	}
}
