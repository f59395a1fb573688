/*
 * Runs an administration console. main shows an optional splash image, logs in through an
 * interactive login service, and builds a frame with a menu bar, a tool bar and a content pane. It
 * then hands the resulting ticket and data manager to the content pane and shows the frame. The
 * order in main matters: showPresentScreen sets screenSize, which createGui sizes the frame from;
 * login sets ticket and um, which init passes on; and createGui creates act, which init uses.
 * receiveMsg is the hub: enable-state messages (type 2) go to the menu and tool bars, all others
 * go to the content pane, and code 10 also shuts the console down. The inner LoginDialog is a
 * second, form-based login that authenticates directly and fills the same ticket, user, um and
 * session fields.
 */
package mellano.uamsimpl.client.ejb.admin;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.interactive.InteractiveLoginService;
import mellano.uams.storage.UamsDataManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

// application creates console as one window. It aligns the inside windows 
// and menu bar depending on the user's action.
//application actually is the frame for content window
public class WAdmin extends WMessanger {

    /**
     * Main console window; it stays null while login runs, so the dialogs shown there have no
     * owner frame.
     */
    private JFrame m_frame;
    private WMenuBar amb;

    private WToolBar atb;

    private WContent act;

    /**
     * Authentication ticket from login; it is also the session handed to the content pane and the
     * key that exit logs out.
     */
    private String ticket = null;

    /**
     * Only LoginDialog.getTicket assigns it; the console's own init passes null instead.
     */
    private String user = null; // will be used to set user login name for

    // further object processing

    private UamsDataManager um = null;

    /**
     * Holds the ticket as a plain Object, set in init or by LoginDialog.performLogin.
     */
    private Object session = null;

    /**
     * Looked up in login and reused by exit to log the ticket out.
     */
    private InteractiveLoginService ils = null;

    /**
     * Gap in pixels kept between the frame and each screen edge.
     */
    private final int border = 30;

    /**
     * Filled by showPresentScreen even when there is no splash image, because createGui sizes the
     * frame from it.
     */
    private Dimension screenSize = null;

    /**
     * Cleared when the splash image resource is missing, so showConsole skips disposing a window
     * that was never created.
     */
    private boolean sayHello = true;

    private JWindow jwin = null;

    public static void main(String[] args) {
        WAdmin ag = new WAdmin();

        ag.showPresentScreen();

        // login may call System.exit on cancel or failure, so the following steps run only once a
        // ticket and a data manager were obtained.
        ag.login();

        ag.createGui();

        ag.init();

        ag.showConsole();
    }

    // create manager with ticket and set it to content for searches
    void init() {
        // The session is the ticket itself; the content pane receives it together with the data
        // manager from login.
        session = ticket;
        act.setUamsManager(session, um);

        // The console login has no typed user name to pass; LoginDialog.performLogin passes the
        // one the user entered.
        act.setLoginUser(null);

        // number of bad logins are counted in LoginDialog

        if (act != null) {
            // Content initialisation runs only after the manager has been set, so the content pane
            // already has a session when it starts.
            act.init();
        }
    }

    void showPresentScreen() {
        ImageIcon hello = null;
        // present info screen
        URL iconURL = getClass().getClassLoader()
                .getSystemResource(
                        "mellano/uamsimpl/client/ejb/admin/res/UamsConsole.jpg");
        // getSystemResource is static and searches the system class path, so the image is looked
        // up there whatever loader loaded this class; a missing image just disables the splash.
        if (iconURL != null) {
            hello = new ImageIcon(iconURL);
        } else {
            sayHello = false;
        }
        // Read outside the splash branch because createGui needs the screen size even when no
        // splash is shown.
        screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (sayHello) {
            jwin = new JWindow();
            jwin.getContentPane().add(new JLabel(hello, SwingConstants.CENTER));
            jwin.pack();

            Dimension jwinSize = jwin.getSize();
            // Centres the splash: on a 1280x1024 screen, a 400x300 image is placed at (440, 362).
            jwin.setLocation((screenSize.width - jwinSize.width) / 2,
                    (screenSize.height - jwinSize.height) / 2);
            jwin.setVisible(true);

            // show present screen for several seconds
            try {
                // Blocks the calling thread for two seconds while the splash stays up; an
                // interruption is ignored and startup continues.
                Thread.sleep(2000);
            } catch (Exception e) {
            }
        }
    }

    void showConsole() {
        // close greetings window and errase it from heap
        if (sayHello) {
            // jwin exists only when sayHello is still true, so this guard keeps a null window from
            // being touched.
            jwin.setVisible(false);
            jwin.dispose();
        }

        m_frame.setVisible(true);
    }

    void createGui() {
        m_frame = new JFrame("UAMS Console");

        m_frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); // closing is handled by the window listener

        m_frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing the window is routed like the Exit menu item: code 10 first reaches the
                // content pane and then runs exit.
                receiveMsg(0, 10, null);
            }
        });

        // With a border of 30 on a 1280x1024 screen, the frame sits at (30, 30) and is 1220 wide
        // and 944 high; the extra 20 pixels come off the height only.
        m_frame.setBounds(border, border, screenSize.width - 2 * border,
                screenSize.height - 2 * border - 20);
        m_frame.setBackground(Color.white);

        JPanel generalPane = new JPanel(new BorderLayout());

        amb = new WMenuBar();
        // Each bar and the content pane receive this console through setListener before their
        // components are built.
        amb.setListener(this);
        m_frame.setJMenuBar(amb.createMenu());

        atb = new WToolBar();
        atb.setListener(this);
        generalPane.add(atb.createToolBar(), BorderLayout.NORTH);

        act = new WContent();
        act.setListener(this);
        act.setFrame(m_frame);

        generalPane.add(act.createContent(), BorderLayout.CENTER);

        m_frame.setContentPane(generalPane);
    }

    void login() {
        try {
            // Looks up the interactive login service without a ticket; if the lookup fails, the
            // program ends with status 1 before any attempt is made.
            ils = (InteractiveLoginService) UamsSystem.getService(null,
                    "UamsGuiLogin");
        } catch (UamsException e) {
            JOptionPane.showMessageDialog(m_frame, "Login service not found.",
                    "Error Message", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        UamsLoginContext ctx = null;
        // Allows at most three attempts; a status of 1 counts as success and ends the loop early.
        for (int i = 0; i < 3; i++) {
            ctx = ils.login();
            if (ctx == null) // Ok was not pressed
            {
                // A null context ends the program with status 0, as a normal exit rather than an
                // error.
                System.exit(0);
            }

            if (ctx.getStatus() == 1) {
                break;
            }
            JOptionPane.showMessageDialog(m_frame, "Authentication failed with status "
                    + ctx.getStatus() + ". Try again.",
                    "Error Message", JOptionPane.ERROR_MESSAGE);
        }
        // Reached after a success or after three failed attempts, each of which showed its own
        // message; any status other than 1 exits with status 1.
        if (ctx.getStatus() != 1) {
            System.exit(1);
        }

        // The ticket now authorises the data manager lookup below.
        ticket = ctx.getTicket();

        try {
            // A refused or missing data manager exits with status 1, so init runs only after this
            // lookup has returned.
            um = (UamsDataManager) UamsSystem.getService(ticket, "UamsDataManager");
        }
        catch (UamsSecurityException e) {
            JOptionPane.showMessageDialog(m_frame, new JLabel(
                    "You are not authorized to use UAMS data manager"), 
                    "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        catch (UamsNotFoundException e) {
            JOptionPane.showMessageDialog(m_frame, 
                    new JLabel("UAMS data manager not found"), 
                    "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    void exit() {
        // Logs the ticket out with the same login service before the window is destroyed and the
        // program exits with status 0.
        ils.logout(ticket);

        m_frame.setVisible(false);
        m_frame.dispose();
        System.exit(0);
    }

    void receiveMsg(int msg_type, int msg_code, String msg) {
        // Type 2 carries enable state and goes only to the two bars; the content pane never sees
        // it.
        switch (msg_type) {
            case 2: // enable state of menu and tool bar items
                amb.receiveMsg(msg_type, msg_code, msg);
                atb.receiveMsg(msg_type, msg_code, msg);
                break;
            default:
                // Every other type goes to the content pane first, so it receives code 10 before
                // exit ends the program.
                act.receiveMsg(msg_type, msg_code, msg);
                if (msg_code == 10) { // exit
                    exit();
                }
                break;
        }
    }

    /**
     * Modal login form that asks for user, password and server URL. It authenticates directly and
     * stores ticket, user, um and session in the enclosing console. It ends the program on cancel,
     * after MAX_BAD_LOGIN failures, or on any exception.
     */
    class LoginDialog {

        JDialog dialog = null;

        JTextField userField = null;

        JPasswordField pswField = null;

        JTextField urlField = null;

        private String psw = null;

        /**
         * Default text of the URL field; getTicket overwrites it with the trimmed field text.
         */
        private String url = "t3://localhost:7001";

        public final int MAX_BAD_LOGIN = 3;

        /**
         * Failed attempts counted by performLogin; reaching MAX_BAD_LOGIN ends the program.
         */
        private int bad_login_count = 0;

        void login() {
            // The dialog is modal, so setVisible at the end blocks until performLogin disposes it
            // or the program exits.
            dialog = new JDialog(m_frame, "Login", true);
            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    // Closing the form ends the whole program with status 0.
                    System.exit(0);
                }
            });

            JPanel pane = new JPanel(new BorderLayout());
            pane.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

            JPanel input = new JPanel(new GridLayout(0, 2, 10, 10));
            input.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));

            input.add(new JLabel("User: ", SwingConstants.CENTER));
            userField = new JTextField(14);
            // Pressing Enter in any of the three fields submits the form just as Ok does.
            userField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    performLogin();
                }
            });
            input.add(userField);

            input.add(new JLabel("Password: ", SwingConstants.CENTER));
            pswField = new JPasswordField(14);
            pswField.setEchoChar('#');
            pswField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    performLogin();
                }
            });
            input.add(pswField);

            input.add(new JLabel("URL: ", SwingConstants.CENTER));
            urlField = new JTextField(url, 14);
            urlField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    performLogin();
                }
            });
            input.add(urlField);

            JPanel buttons = new JPanel(new GridLayout(0, 3, 10, 10));
            JButton ok_button = new JButton("Ok");
            // Ok is the default button, so Enter elsewhere in the dialog also submits.
            dialog.getRootPane().setDefaultButton(ok_button);
            ok_button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    performLogin();
                }
            });
            buttons.add(ok_button);
            JButton cancel_button = new JButton("Cancel");
            cancel_button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    System.exit(0);
                }
            });
            buttons.add(cancel_button);
            JButton help_button = new JButton("Help");
            help_button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String text = "User       - name of the adminastrator user\n"
                            + "Password - admistrator password\n"
                            + "Url        - administrative service url";
                    JTextArea msg = new JTextArea(text);
                    msg.setBackground(Color.lightGray);
                    msg.setEditable(false);
                    JOptionPane.showMessageDialog(null, msg, "Login help",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            });
            buttons.add(help_button);

            pane.add(input, BorderLayout.CENTER);
            pane.add(buttons, BorderLayout.SOUTH);

            dialog.setContentPane(pane);
            dialog.pack();
            dialog.setLocationRelativeTo(m_frame);
            userField.requestFocus();
            dialog.setVisible(true);
        }

        void performLogin() {
            // The title shows a wait message while authentication runs on the event thread, and it
            // is reset afterwards.
            dialog.setTitle("Please wait ...");

            ticket = getTicket();
            if (ticket != null) {
                try {
                    // The URL read by getTicket is published as a system property before the data
                    // manager lookup; any failure there ends the program through exceptionExit.
                    System
                            .setProperty("weblogic.server.url", url);
                    um = (UamsDataManager) UamsSystem.getService(ticket,
                            "UamsDataManager");
                    session = ticket;
                } catch (Exception exc) {
                    exceptionExit(exc);
                }
            }

            dialog.setTitle("Login");
            // Success needs both a ticket and a data manager. The content pane then gets the
            // session and the typed user, the frame is enabled, and disposing the dialog returns
            // control from login.
            if (ticket != null && um != null) {
                act.setUamsManager(session, um);
                act.setLoginUser(user);

                m_frame.setEnabled(true);
                dialog.dispose();
            } else {
                // With MAX_BAD_LOGIN at 3, the first two failures show "Try again" and the third
                // shows "Good bye" and exits with status 0.
                bad_login_count++;
                if (bad_login_count >= MAX_BAD_LOGIN) {
                    JOptionPane.showMessageDialog(m_frame, "Authentication failed. Good bye.",
                            "Error Message", JOptionPane.ERROR_MESSAGE);
                    System.exit(0);
                } else {
                    JOptionPane.showMessageDialog(m_frame, "Authentication failed. Try again.",
                            "Error Message", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        String getTicket() {
            // The password is trimmed, so leading and trailing spaces are never part of the
            // credential that is sent.
            psw = new String(pswField.getPassword());
            psw = psw.trim();
            user = userField.getText().trim(); // sets the user field of the
            // enclosing console
            url = urlField.getText().trim();

            String tck = null;
            try {
                UamsAuthenticationService as = UamsAuthentication
                        .getAuthenticationService(null);
                // A missing authentication service exits with status 1.
                if (as == null) {
                    JOptionPane.showMessageDialog(m_frame, "Authentication service not found.",
                            "Error Message", JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                }
                // Only status 1 yields a ticket; any other status returns null, which performLogin
                // counts as a failed attempt.
                UamsAuthenticationContext ac = as.authenticate(null, user,
                        new UamsPasswordCredential(psw), null, 0, 0, null);
                int status = ac.getStatus();
                if (status != 1) {
                    return null;
                }

                tck = ac.getTicket();
            } catch (Exception exc) {
                // Any exception, including one from authenticate, ends the program here instead of
                // returning.
                exceptionExit(exc);
            }
            return tck;
        }

        /**
         * Builds a naming context for the current url; when a ticket exists, it is used as the
         * principal and the password as the credentials.
         */
        Context getInitialContext() throws Exception {
            Properties p = new Properties();
            p.put(Context.INITIAL_CONTEXT_FACTORY,
                    "weblogic.jndi.TengahInitialContextFactory");
            p.put(Context.PROVIDER_URL, url);

            if (ticket != null) {
                p.put(Context.SECURITY_PRINCIPAL, ticket);

                // Properties is a Hashtable and rejects null values, so a missing password becomes
                // an empty string.
                if (psw == null) {
                    psw = "";
                }
                p.put(Context.SECURITY_CREDENTIALS, psw);
            }

            Context ctx = new InitialContext(p);
            return ctx;
        }

        void exceptionExit(Exception e) { 
            // Renders the stack trace into a string so it can be shown in a scrollable, wrapped
            // text area below the exception summary.
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(ba);
            e.printStackTrace(pw);
            pw.flush();
            String text = ba.toString();
            JTextArea ta = new JTextArea(10, 60);
            ta.setLineWrap(true);
            ta.setWrapStyleWord(true);
            ta.setText(e.toString() + "\n\n" + text);
            ta.setBackground(Color.lightGray);
            ta.setEditable(false);
            JScrollPane sp = new JScrollPane(ta);

            Object[] array = { "Following exception was thrown :", sp };
            JOptionPane.showMessageDialog(m_frame, array, "Error",
                    JOptionPane.ERROR_MESSAGE);

            // The program exits with status 0 once the error dialog is closed.
            System.exit(0);
        }
    }
}
