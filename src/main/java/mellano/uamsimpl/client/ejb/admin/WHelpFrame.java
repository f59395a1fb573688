/*
 * Shows a help page in its own frame. The constructor builds the layout and loads pages_home plus
 * opening_page from the system class path into a read-only editor inside a single tab. It then
 * centres a 300 by 200 window and makes it visible. If the page is missing or cannot be loaded, an
 * error dialog appears and the frame is disposed instead, so a caller never shows or closes it.
 */
package mellano.uamsimpl.client.ejb.admin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

// simple help window showing the opening help page
public class WHelpFrame extends JFrame {

    private JEditorPane editorPane = null;

    private final int m_width = 300;

    private final int m_height = 200;

    /**
     * This prefix is joined directly to opening_page, so it needs a trailing separator: a home of
     * "help/" loads "help/Test_1.html".
     */
    private String pages_home = "./"; // default value
    
    private final String opening_page = "Test_1.html";

    WHelpFrame(String home) {
        // A null home keeps the default prefix.
        if (home != null) {
            pages_home = home;
        }

        createFrame();
    }

    WHelpFrame(String home, String name) {
        super(name);
        if (home != null) {
            pages_home = home;
        }

        createFrame();
    }

    private void createFrame() {       
        JPanel p = new JPanel(new BorderLayout(12, 12));
        p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        // editor
        editorPane = new JEditorPane();
        editorPane.setEditable(false);
        JScrollPane editorScrollPane = new JScrollPane(editorPane);
        editorScrollPane
                .setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        // info
        JTabbedPane infoPane = new JTabbedPane();
        infoPane.addTab("Contents", null, editorScrollPane, "Contents info ");
        infoPane.setSelectedIndex(0);

        // close button
        JButton closeBut = new JButton("Close");
        closeBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeFrame();
            }
        });
        JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPane.add(closeBut);
        p.add(buttonPane, BorderLayout.SOUTH); 

        // load pages
        URL pageURL = getClass().getClassLoader()
                .getSystemResource(pages_home + opening_page);

        try {
            if (pageURL != null) {
                editorPane.setPage(pageURL);
                // The tab pane is added only after the page has loaded, so a failed load never
                // puts content into the frame.
                p.add(infoPane, BorderLayout.CENTER);
                setContentPane(p);
                Dimension screenSize = Toolkit.getDefaultToolkit()
                        .getScreenSize();
                setSize(m_width, m_height);
                // On a 1280x1024 screen, the window lands at (490, 412).
                setLocation((screenSize.width - m_width) / 2,
                        (screenSize.height - m_height) / 2);
                setVisible(true);
            } else // page not found: report and close
            {
                errorDispose();
            }
        } catch (IOException e) 
        {
            errorDispose();    
        }
    } 

    private void errorDispose() {
        JOptionPane.showMessageDialog(this, "Help page was not found", "Error",
                JOptionPane.ERROR_MESSAGE);
        closeFrame();
    }

    private void closeFrame() {
        setVisible(false);
        dispose(); // erase data from heap
    }
}
