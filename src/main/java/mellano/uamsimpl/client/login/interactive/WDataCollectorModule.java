/*
 * Gathers login input through modal Swing dialogs. init resolves an optional icon image from the
 * class path, and createService hands out a SwingCollector that uses that icon and the module's
 * text fields. The first step asks for user name, password and an optional target. The second step
 * runs after a server response reports an invalid or expired password, and it asks for the old
 * password and a new one entered twice. In each step, a pane builder creates the input fields, the
 * OK handler validates them, and the create method then reads those same fields into
 * LoginInputData; cancelling or closing the window yields null instead.
 */
package mellano.uamsimpl.client.login.interactive;

import mellano.uams.UamsCredential;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.login.interactive.InteractiveDataCollector;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.login.LoginInputData;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class WDataCollectorModule extends PromptDataCollectorModule
{
  /**
   * Configuration property whose value names the icon image file read in init.
   */
  public static final String PN_ICON_FILE = "dialog.icon";
  
  
  /**
   * Passed to props.getString as the fallback when the icon property is not configured.
   */
  protected String DEFAUL_ICON_FILE  = "Mellano.jpg";

  protected String DIALOG_TITLE      = "Login";
  protected String ERROR_TITLE       = "Error";
  protected String OK_BUTTON_TEXT    = "Ok";
  protected String CANCEL_BUTTON_TEXT= "Cancel";
  protected String HELP_BUTTON_TEXT  = "Help";
  protected String UNAME_LABEL_TEXT  = "User: ";
  protected String PASSWORD_LABEL_TEXT = "Password: ";
  protected String TARGET_LABEL_TEXT = "Target: ";
  protected String UNAME_NOT_SET_MESSAGE_TEXT  = "User name not set.";
  protected String PASSWORD_NOT_SET_MESSAGE_TEXT  = "Password not set.";
  protected String NEW_PASSWORD_NOT_SET_MESSAGE_TEXT   = "New password not set.";
  protected String NEW_PASSWORD_VERIF_MISSING_MESSAGE_TEXT    = "New password verification is missing";
  protected String NEW_PASSWORD_DIFFER_MESSAGE_LABEL_TEXT   = "Two different values for new password were typed.";
  protected String UNKNOWN_SERVER_RESPONSE_TEXT   = "Unknown server response.";
  protected String PASSWORD_EXPIRED_MESSAGE_TEXT     = "Old password expired and must be replaced";
  protected String INVALID_NEW_PASSWORD_MESSAGE_TEXT   = "Invalid password value. Try another one.";
  protected String OLD_PASSWORD_LABEL_TEXT     = "Old password:";
  protected String NEW_PASSWORD_LABEL_TEXT     = "New password:";
  protected String NEW_PASSWORD_VERIFICATION_LABEL_TEXT  = "Verify new password:";
  
  /**
   * Built when the instance is initialized, from the label texts declared above it, so a subclass
   * that changes those labels must also reassign this help text for it to match.
   */
  protected String LOGIN_HELP 
        = UNAME_LABEL_TEXT + " - user name.\n"
        + PASSWORD_LABEL_TEXT + " - user password.\n"
        + TARGET_LABEL_TEXT + " - user target domain.";
  protected String LOGIN_2nd_STEP_HELP
        = OLD_PASSWORD_LABEL_TEXT + " - old password.\n"
        + NEW_PASSWORD_LABEL_TEXT + " - new password.\n"
        + NEW_PASSWORD_VERIFICATION_LABEL_TEXT + " - new password veification.\n";

  protected String UNKNOWN_FAILURE_MESSAGE  = "Unknown failure.";
  protected String UNSUPPORTED_SERVER_RESPONSE_MESSAGE  = "Unknown server response.";

  /**
   * Stays null when no image is found; the pane builders then leave out the image label.
   */
  protected Icon icon = null;

  @Override
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
      throws UamsOperationException {
    // The superclass is initialized first, before the icon property is read from props.
    super.init(ctx, props);
    String iconFileName = props.getString(PN_ICON_FILE,DEFAUL_ICON_FILE);    

    // A bare file name with no directory part is looked up under the admin resource folder, e.g.
    // "Mellano.jpg" becomes "mellano/uamsimpl/client/ejb/admin/res/Mellano.jpg". A name with a
    // directory, e.g. "img/logo.jpg", is used as given.
    String iconFile = ( iconFileName == null ? null :
                        ( new File(iconFileName).getParent() != null ? iconFileName :
                                                                        "mellano/uamsimpl/client/ejb/admin/res/"+iconFileName ) );  
    // iconFile is null only when the property lookup itself returns null, and in that case any
    // earlier icon is cleared.
    if ( iconFile != null )
    {
      this.getClass().getClassLoader();
      // Looked up through the system class loader, so the path is relative to a class path root;
      // if nothing is found, icon keeps its current value.
      URL iconURL = ClassLoader.getSystemResource(iconFile);
      if ( iconURL != null )
      {
        icon = new ImageIcon(iconURL);
      }
    }
    else
    {
      icon = null;
    }
  }

  @Override
  protected UamsService createService() {
        // Each call returns a new collector, and every collector reads the same module icon and
        // texts.
        return new SwingCollector();
    }

  /**
   * The input fields are replaced each time a pane is built, so checks and reads always refer to
   * the dialog that was shown most recently.
   */
  protected class SwingCollector implements InteractiveDataCollector
  {
    protected JTextField     unameField;
    protected JPasswordField pswField;
    protected JPasswordField newPswField;
    protected JPasswordField newPswVerifField;
    protected JTextField     targetField;

    public SwingCollector()
    {
    }

    /**
     * Mutable holder, because the anonymous listeners can capture only final locals but must
     * report which button closed the dialog.
     */
    class BooleanWrapper
          {
            boolean value;
          }

    public UamsLoginInputData collectLoginData() throws UamsOperationException
    {
      final BooleanWrapper cancelPressed = new BooleanWrapper();
      // Starts as true, so any way of closing other than a successful OK counts as a cancel.
      cancelPressed.value = true;
      // Modal dialog with no owner frame; the setVisible(true) call further down blocks until a
      // listener hides it.
      final JDialog dialog = new JDialog((Frame)null,DIALOG_TITLE,true);
      dialog.addWindowListener(new WindowAdapter()
      {
            public void windowClosing(WindowEvent e)
            {
              cancelPressed.value = true;
            }
          });
      Box buttons = new Box(BoxLayout.X_AXIS);
      JButton okBut = new JButton(OK_BUTTON_TEXT);
      buttons.add(okBut);
      buttons.add(Box.createHorizontalStrut(5));
      // Lets Enter trigger OK, which runs the same validation as a click.
      dialog.getRootPane().setDefaultButton(okBut);
      okBut.addActionListener(new ActionListener()
      {
            public void actionPerformed(ActionEvent e)
            {
              // If the check fails, the dialog stays open; checkFirstStepInput has already shown
              // the reason to the user.
              if (checkFirstStepInput())
              {
                cancelPressed.value = false;
                dialog.setVisible(false);
              }
            }
          });
      JButton cnBut = new JButton(CANCEL_BUTTON_TEXT);
      cnBut.addActionListener(new ActionListener()
      {
            public void actionPerformed(ActionEvent e)
            {
              cancelPressed.value = true;
              dialog.setVisible(false);
            }
          });
      buttons.add(cnBut);
      buttons.add(Box.createHorizontalStrut(5));
      JButton hlpBut = new JButton(HELP_BUTTON_TEXT);
      hlpBut.addActionListener(new ActionListener()
      {
            public void actionPerformed(ActionEvent e)
            {
              JTextArea msg = new JTextArea(LOGIN_HELP);
              msg.setBackground(Color.lightGray);
              msg.setEditable(false);
              JOptionPane.showMessageDialog(null,msg,"Login help",JOptionPane.INFORMATION_MESSAGE);
            }
          });
      buttons.add(hlpBut);

      Box pane = new Box(BoxLayout.Y_AXIS);
      // createFirstStepPane must run before the focus request and the later reads, because it
      // assigns the field references they use.
      pane.add( createFirstStepPane() );
      pane.add(Box.createVerticalStrut(5));
      pane.add(buttons);

      JPanel rootPane = new JPanel(new BorderLayout());
      rootPane.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
      rootPane.add(pane);

      dialog.setContentPane(rootPane);
      dialog.pack();
      // Placed after pack so that the dialog's width and height are already computed when it is
      // centered.
      positionDialogAtCenter(dialog);
      unameField.requestFocus();
      dialog.setResizable(false);
      dialog.setVisible(true);
      // Runs once the modal dialog has been hidden; the field values remain readable for
      // createFirstStepInputData afterwards.
      dialog.dispose();

      // Re-enables the second-to-last frame in Frame.getFrames and brings it to the front; for
      // example, with three frames, the one at index 1 is chosen.
      Frame[] frames = Frame.getFrames();
      int frameCount = (frames==null ? 0 : frames.length);
      if (frameCount > 1 )
      {
        Frame frame = frames[frameCount-2];
        frame.setEnabled(true);
        frame.show();
        frame.requestFocus();
      }

      // A cancel, a window close, or any path that never passed validation returns null rather
      // than partial data.
      if (cancelPressed.value)
      {
        return(null);
      }
      return( createFirstStepInputData() );
    }

    /**
     * Second login step, driven by the server's response to an earlier attempt.
     */
    public UamsLoginInputData collectLoginData(UamsLoginSPResponse response) throws UamsOperationException
    {
      // Shows the reason for the second step, or throws on an unrecognized status before any
      // dialog is built.
      checkServerResponse(response);

      final BooleanWrapper cancelPressed = new BooleanWrapper();
      cancelPressed.value = true;
      final JDialog dialog = new JDialog((Frame)null,DIALOG_TITLE,true);
      dialog.addWindowListener(new WindowAdapter()
      {
            public void windowClosing(WindowEvent e)
            {
              cancelPressed.value = true;
            }
          });
      Box buttons = new Box(BoxLayout.X_AXIS);
      JButton okBut = new JButton(OK_BUTTON_TEXT);
      buttons.add(okBut);
      buttons.add(Box.createHorizontalStrut(5));
      dialog.getRootPane().setDefaultButton(okBut);
      okBut.addActionListener(new ActionListener()
      {
            public void actionPerformed(ActionEvent e)
            {
              if (checkSecondStepInput())
              {
                cancelPressed.value = false;
                dialog.setVisible(false);
              }
            }
          });
      JButton cnBut = new JButton(CANCEL_BUTTON_TEXT);
      cnBut.addActionListener(new ActionListener()
      {
            public void actionPerformed(ActionEvent e)
            {
              cancelPressed.value = true;
              dialog.setVisible(false);
            }
          });
      buttons.add(cnBut);
      buttons.add(Box.createHorizontalStrut(5));
      JButton hlpBut = new JButton(HELP_BUTTON_TEXT);
      hlpBut.addActionListener(new ActionListener()
      {
            public void actionPerformed(ActionEvent e)
            {
              JTextArea msg = new JTextArea(LOGIN_2nd_STEP_HELP);
              msg.setBackground(Color.lightGray);
              msg.setEditable(false);
              JOptionPane.showMessageDialog(null,msg,"Login help",JOptionPane.INFORMATION_MESSAGE);
            }
          });
      buttons.add(hlpBut);

      Box pane = new Box(BoxLayout.Y_AXIS);
      // Reassigns all five input fields, so the following unameField focus request targets the new
      // user field.
      pane.add( createSecondStepPane(response) );
      pane.add(Box.createVerticalStrut(5));
      pane.add(buttons);

      JPanel rootPane = new JPanel(new BorderLayout());
      rootPane.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
      rootPane.add(pane);

      dialog.setContentPane(rootPane);
      dialog.pack();
      positionDialogAtCenter(dialog);
      unameField.requestFocus();
      dialog.setResizable(false);
      dialog.setVisible(true); //show window
      dialog.dispose();

      Frame[] frames = Frame.getFrames();
      int frameCount = (frames==null ? 0 : frames.length);
      if (frameCount > 1 )
      {
        Frame frame = frames[frameCount-2];
        frame.setEnabled(true);
        frame.show();
        frame.requestFocus();
      }


      // Same outcome rule as the first step: null unless OK passed checkSecondStepInput.
      if (cancelPressed.value)
      {
        return(null);
      }
      return( createSecondStepInputData() );
    }

    /**
     * Delegates to the first-step dialog without using the given context.
     */
    public UamsLoginInputData collectLoginData(UamsLoginContext context) throws UamsOperationException
    {
      return( collectLoginData() ); //context is ignored
    }

    public void sendErrorMessage(String message) throws UamsOperationException
    {
      showMessage(message);
    }

    /**
     * Centers the dialog using integer halves of the free space; for a 1920x1080 screen and a
     * 400x200 dialog, the location is (760, 440).
     */
    protected void positionDialogAtCenter(Dialog dialog)
    {
      Toolkit tkit = Toolkit.getDefaultToolkit();
      Dimension scrD = tkit.getScreenSize();

      int scrH = scrD.height;
      int scrW = scrD.width;
      int dialH = dialog.getHeight();
      int dialW = dialog.getWidth();
      int dialX = (scrW - dialW)/2;
      int dialY = (scrH - dialH)/2;
      dialog.setLocation(dialX,dialY);
    }

    /**
     * Labels and inputs sit in two parallel vertical boxes, so each label lines up with the input
     * at the same position; the image, if any, comes first on the left.
     */
    protected Component createFirstStepPane()
    {
      Box labelsPanel = new Box(BoxLayout.Y_AXIS);
      labelsPanel.add(new JLabel(UNAME_LABEL_TEXT));
      labelsPanel.add(new JLabel(PASSWORD_LABEL_TEXT));
      labelsPanel.add(new JLabel(TARGET_LABEL_TEXT));

      Box inputsPanel = new Box(BoxLayout.Y_AXIS);
      unameField = new JTextField(14);
      inputsPanel.add(unameField);
      pswField = new JPasswordField(14);
      // Masks typed characters in the password field.
      pswField.setEchoChar('*');
      inputsPanel.add(pswField);
      targetField = new JTextField("",14);
      inputsPanel.add(targetField);

      Box pane = new Box(BoxLayout.X_AXIS);
      if (icon != null)
      {
        pane.add(new JLabel(icon));
      }
      pane.add(Box.createHorizontalStrut(10));
      pane.add(labelsPanel);
      pane.add(Box.createHorizontalStrut(5));
      pane.add(inputsPanel);
      return( pane );
    }

    /**
     * Checks the user name first and the password only when a name is present, so the user sees
     * just the first problem; both values are trimmed, so whitespace alone counts as empty, and
     * the target field is never checked.
     */
    protected boolean checkFirstStepInput()
    {
      String uname = unameField.getText();
      uname = ( uname == null ? null : uname.trim() );

      String passwd = new String( pswField.getPassword() );
      passwd = ( passwd == null ? null : passwd.trim() );

      boolean errorFlag = false;
      String errorMessage = null;
      if (uname == null || uname.equals(""))
      {
        errorFlag = true;
        errorMessage = UNAME_NOT_SET_MESSAGE_TEXT;
      }
      else if (passwd == null || passwd.equals(""))
      {
        errorFlag = true;
        errorMessage = PASSWORD_NOT_SET_MESSAGE_TEXT;
      }

      if (errorFlag)
      {
        showMessage(errorMessage);
        return(false);
      }
      else
      {
        return(true);
      }
    }

    /**
     * Reads the fields left by the first-step dialog after OK; they hold the same trimmed values
     * that passed checkFirstStepInput.
     */
    protected LoginInputData createFirstStepInputData()
    {
      String uname = unameField.getText();
      uname = ( uname == null ? null : uname.trim() );

      String passwd = new String( pswField.getPassword() );
      passwd = ( passwd == null ? null : passwd.trim() );

      String target = targetField.getText();
      target = ( target == null ? null : target.trim() );
      // An empty or all-space target is passed on as null, not as an empty string.
      if (target != null && target.equals(""))
      {
        target = null;
      }

      UamsCredential credential = new UamsPasswordCredential(passwd);
      // Passes 0L where the second step passes 1L, and no property table; localHost fills both
      // host slots.
      LoginInputData idata = new LoginInputData(uname,
          credential,target,0L,
          localHost,localHost,null);
      return(idata);
    }


    /**
     * Checks the status bits in order, so the 0x100 bit wins when both bits are set; for example,
     * status 0x300 shows the invalid-new-password text.
     */
    protected void checkServerResponse(UamsLoginSPResponse response) throws UamsOperationException
    {
      String msgStr;
      if ((response.getLoginCtx().getUserStatus() & 0x100L) != 0)
      {
        msgStr = INVALID_NEW_PASSWORD_MESSAGE_TEXT;
      }
      else if ((response.getLoginCtx().getUserStatus() & 0x200L) != 0)
      {
        msgStr = PASSWORD_EXPIRED_MESSAGE_TEXT;
      }
      else //unknown failure
      {
        // An unrecognized status shows an error dialog and then throws, which aborts
        // collectLoginData(response) before its dialog is built.
        JTextArea msg = new JTextArea(UNKNOWN_SERVER_RESPONSE_TEXT);
        msg.setBackground(Color.lightGray);
        msg.setEditable(false);
        JOptionPane.showMessageDialog(null,msg,ERROR_TITLE,JOptionPane.ERROR_MESSAGE);
        throw new UamsOperationException(UNKNOWN_SERVER_RESPONSE_TEXT);
      }

      // A recognized status is shown as an ordinary message that the user must dismiss before the
      // second-step dialog appears.
      showMessage(msgStr);
     }

    /**
     * Same layout as the first step, with five rows; the user and target fields are wider (20
     * columns) than the password fields (14).
     */
    protected Component createSecondStepPane(UamsLoginSPResponse response)
    {
      Box labelsPanel = new Box(BoxLayout.Y_AXIS);
      labelsPanel.add(new JLabel(UNAME_LABEL_TEXT));
      labelsPanel.add(new JLabel(OLD_PASSWORD_LABEL_TEXT));
      labelsPanel.add(new JLabel(NEW_PASSWORD_LABEL_TEXT));
      labelsPanel.add(new JLabel(NEW_PASSWORD_VERIFICATION_LABEL_TEXT));
      labelsPanel.add(new JLabel(TARGET_LABEL_TEXT));

      Box inputsPanel = new Box(BoxLayout.Y_AXIS);
      unameField = new JTextField(20);
      inputsPanel.add(unameField);
      pswField = new JPasswordField(14);
      pswField.setEchoChar('*');
      inputsPanel.add(pswField);
      newPswField = new JPasswordField(14);
      newPswField.setEchoChar('*');
      inputsPanel.add(newPswField);
      newPswVerifField = new JPasswordField(14);
      newPswVerifField.setEchoChar('*');
      inputsPanel.add(newPswVerifField);
      targetField = new JTextField("",20);
      inputsPanel.add(targetField);

      Box pane = new Box(BoxLayout.X_AXIS);
      if (icon != null)
      {
        pane.add(new JLabel(icon));
      }
      pane.add(Box.createHorizontalStrut(10));
      pane.add(labelsPanel);
      pane.add(Box.createHorizontalStrut(5));
      pane.add(inputsPanel);
      return( pane );
    }

    /**
     * Fields are checked in display order, and only the first problem is reported; the two
     * new-password entries are compared after trimming.
     */
    protected boolean checkSecondStepInput()
    {
      String uname = unameField.getText();
      uname = ( uname == null ? null : uname.trim() );

      String oldPasswd = new String( pswField.getPassword() );
      oldPasswd = ( oldPasswd == null ? null : oldPasswd.trim() );

      String newPasswd = new String( newPswField.getPassword() );
      newPasswd = ( newPasswd == null ? null : newPasswd.trim() );

      String newPasswdVerif = new String( newPswVerifField.getPassword() );
      newPasswdVerif = ( newPasswdVerif == null ? null : newPasswdVerif.trim() );

      boolean errorFlag = false;
      String errorMessage = null;
      if (uname == null || uname.equals(""))
      {
        errorFlag = true;
        errorMessage = UNAME_NOT_SET_MESSAGE_TEXT;
      }
      else if (oldPasswd == null || oldPasswd.equals(""))
      {
        errorFlag = true;
        errorMessage = PASSWORD_NOT_SET_MESSAGE_TEXT;
      }
      else if (newPasswd == null || newPasswd.equals(""))
      {
        errorFlag = true;
        errorMessage = NEW_PASSWORD_NOT_SET_MESSAGE_TEXT;
      }
      else if (newPasswdVerif == null || newPasswdVerif.equals(""))
      {
        errorFlag = true;
        errorMessage = NEW_PASSWORD_VERIF_MISSING_MESSAGE_TEXT;
      }
      else if (!newPasswd.equals(newPasswdVerif))
      {
        errorFlag = true;
        errorMessage = NEW_PASSWORD_DIFFER_MESSAGE_LABEL_TEXT;
        // On a mismatch, only the two new-password fields are cleared and focus moves to the first
        // of them; the other entries are kept.
        newPswField.setText(null);
        newPswVerifField.setText(null);
        newPswField.requestFocus();
      }

      if (errorFlag)
      {
        showMessage(errorMessage);
        return(false);
      }
      else
      {
        return(true);
      }
    }

    /**
     * Reads the second-step fields after OK; the old password becomes the main credential, and the
     * new one travels in the property table.
     */
    protected LoginInputData createSecondStepInputData()
    {
      String uname = unameField.getText();
      uname = ( uname == null ? null : uname.trim() );

      String oldPasswd = new String( pswField.getPassword() );
      oldPasswd = ( oldPasswd == null ? null : oldPasswd.trim() );

      String newPasswd = new String( newPswField.getPassword() );
      newPasswd = ( newPasswd == null ? null : newPasswd.trim() );

      String target = targetField.getText();
      target = ( target == null ? null : target.trim() );
      if (target != null && target.equals(""))
      {
        target = null;
      }

      UamsCredential oldCredential = new UamsPasswordCredential(oldPasswd);
      // The new credential's expiry is the current time plus credExpiration; for example,
      // 1,000,000 + 60,000 gives 1,060,000.
      UamsCredential newCredential = new UamsPasswordCredential(newPasswd,
            System.currentTimeMillis()+credExpiration);

      // The new credential is stored under the key "new_credential"; the verification entry is not
      // passed on.
      Hashtable props = new Hashtable();
      props.put("new_credential",newCredential);

      LoginInputData idata = new LoginInputData(uname,
          oldCredential,target,1L,
          localHost,localHost,props);
      return(idata);
    }

    /**
     * Blocks until the user dismisses the box; it is used by the input checks, by
     * checkServerResponse and by sendErrorMessage.
     */
    protected void showMessage(String message)
    {
      // A text area keeps line breaks in multi-line messages and, since it is not editable, the
      // user cannot change them.
      JTextArea msgArea = new JTextArea(message);
      msgArea.setBackground(Color.lightGray);
      msgArea.setEditable(false);
      JOptionPane pane = new JOptionPane(msgArea,JOptionPane.INFORMATION_MESSAGE);
      JDialog dialog = pane.createDialog(null,DIALOG_TITLE);
      dialog.show();
      dialog.dispose();
    }

  }

}
