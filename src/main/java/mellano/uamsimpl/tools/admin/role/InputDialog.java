/*
 * Shows a modal dialog of caller-supplied components, or one label, above Ok and Cancel buttons,
 * or Yes, No and Cancel when buttonType is YES_NO_CANCEL. Each button and the window close write a
 * code into the static STATUS and call exit, which clears GeneralLock.locked and disposes the
 * dialog. Callers open it through an openInputDialog method, which blocks while the modal dialog
 * is visible, and then read getStatus; RoleCardPanel tests the result against OK_STS. STATUS is
 * shared by all instances and never reset, so it holds the code of the last dialog that closed.
 */
package mellano.uamsimpl.tools.admin.role;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class InputDialog extends Dialog
{

    public static final int NOT_USED_STS = -1;
    public static final int OK_STS = 0;
    public static final int CANCEL_STS = 1;
    public static final int NO_STS = 2;
    public static final int OK_CANCEL = 0;
    public static final int YES_NO_CANCEL = 1;
    /**
     * Starts at NOT_USED_STS and afterwards holds OK_STS, CANCEL_STS or NO_STS, as written by the
     * handlers below.
     */
    private static int STATUS = -1;

    public static int getStatus()
    {
        return STATUS;
    }

    public InputDialog(Frame frame, String title, String msg)
    {
        this(frame, title, msg, 0);
    }

    public InputDialog(Frame frame, String title, String msg, int buttonType)
    {
        this(frame, title, new Component[] {
            new Label(msg)
        }, buttonType);
    }

    public InputDialog(Frame frame, String title, Component data[])
    {
        this(frame, title, data, 0);
    }

    public InputDialog(Frame frame, String title, Component data[], int buttonType)
    {
        super(frame, title, true);
        setLayout(new BorderLayout(12, 12));
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent _ev)
            {
                // closing the window counts as cancel
                STATUS = 1;
                exit();
            }

        });
        String okLabel = "Ok";
        // A buttonType of 1 (YES_NO_CANCEL) relabels the confirm button Yes and adds a No button;
        // any other value gives Ok and Cancel.
        if(buttonType == 1)
            okLabel = "Yes";
        Button ok = new Button(okLabel);
        ok.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent _ev)
            {
                STATUS = 0;
                exit();
            }

        });
        Button no = null;
        if(buttonType == 1)
        {
            no = new Button("No");
            no.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent _ev)
                {
                    STATUS = 2;
                    exit();
                }

            });
        }
        Button cancel = new Button("Cancel");
        cancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent _ev)
            {
                STATUS = 1;
                exit();
            }

        });
        // The column count matches the number of buttons, two or three, so they sit in a single
        // row.
        int cols = 2;
        if(buttonType == 1)
            cols = 3;
        Panel pan = new Panel(new GridLayout(0, cols, 12, 12));
        pan.add(ok);
        if(buttonType == 1)
            pan.add(no);
        pan.add(cancel);
        Panel pan1 = new Panel(new BorderLayout());
        pan1.add("West", pan);
        Panel pan2 = new Panel();
        pan2.add(pan1);
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        Panel dataPanel = new Panel(gridbag);
        c.insets = new Insets(2, 2, 2, 2);
        // Each component gets its own row (gridy = i) with 2-pixel insets, stacking them in array
        // order; reusing one constraints object works because GridBagLayout.setConstraints stores
        // a copy.
        for(int i = 0; i < data.length; i++)
        {
            c.gridy = i;
            gridbag.setConstraints(data[i], c);
            dataPanel.add(data[i]);
        }

        Panel dpan1 = new Panel(new BorderLayout());
        dpan1.add("North", dataPanel);
        Panel dpan2 = new Panel(new BorderLayout());
        dpan2.setBounds(12, 12, 12, 12);
        dpan2.add("West", dpan1);
        add("Center", dpan2);
        add("South", pan2);
        Point p = frame.getLocation();
        Dimension d1 = frame.getSize();
        pack();
        Dimension d2 = getSize();
        // Centres the packed dialog on the owner frame, as InformationDialog does.
        setLocation(p.x + d1.width / 2 - d2.width / 2, p.y + d1.height / 2 - d2.height / 2);
    }

    protected void exit()
    {
        GeneralLock.locked = false;
        dispose();
    }

    public static void openInputDialog(Frame f, String t, Component m[])
    {
        // When the lock is held no dialog is shown and STATUS keeps the previous dialog's code,
        // which is what getStatus then returns.
        if(GeneralLock.locked)
        {
            return;
        } else
        {
            GeneralLock.locked = true;
            (new InputDialog(f, t, m)).setVisible(true);
            return;
        }
    }

    public static void openInputDialog(Frame f, String t, String m)
    {
        if(GeneralLock.locked)
        {
            return;
        } else
        {
            GeneralLock.locked = true;
            (new InputDialog(f, t, m)).setVisible(true);
            return;
        }
    }

    public static void openInputDialog(Frame f, String t, String m, int buttonType)
    {
        if(GeneralLock.locked)
        {
            return;
        } else
        {
            GeneralLock.locked = true;
            (new InputDialog(f, t, m, buttonType)).setVisible(true);
            return;
        }
    }

    public static void openInputDialog(Frame f, String t, Component m[], int buttonType)
    {
        if(GeneralLock.locked)
        {
            return;
        } else
        {
            GeneralLock.locked = true;
            (new InputDialog(f, t, m, buttonType)).setVisible(true);
            return;
        }
    }
}
