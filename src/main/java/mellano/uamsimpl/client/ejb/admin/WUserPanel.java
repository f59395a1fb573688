/*
 * Shows and edits one UAMS user in a three-tab Swing panel: Account (general login data,
 * credentials and status flags), Roles and Properties. The outer panel holds the user and its
 * wrapper object in m_user and m_obj, and the inner panels read and write that shared user
 * directly. Construction and setObject both end in reset, which runs each inner panel's reset so
 * the widgets are refilled from the current user. Each edit made through a checkbox, button or
 * dialog is applied to the user at once and then reported with fireChange.
 */
package mellano.uamsimpl.client.ejb.admin;

import mellano.uams.UamsCredential;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("rawtypes")
class WUserPanel extends WUamsObjPanel {
	/**
	 * User being edited; null until a WUserObject is supplied, and every inner panel's reset and
	 * every action handler returns early while it is null.
	 */
	protected UamsUser m_user;
	/**
	 * Wrapper the user came from; m_user is always the object its getObject returns, cast to
	 * UamsUser.
	 */
	protected WUserObject m_obj;

	private AccountPanel m_AccountPanel;
	private RolesPanel m_RolesPanel;
	private PropertiesPanel m_PropsPanel;

	/**
	 * Builds the tabs with no user; every inner reset then returns early, so the fields stay empty
	 * until setObject is called.
	 */
	WUserPanel() {
		createPane();
	}

	/**
	 * m_obj and m_user must be set before createPane, because the inner panel constructors already
	 * read m_user: FlagsPanel to set its date button, and the table panels to fill their rows.
	 */
	WUserPanel(WUserObject user) {
		m_obj = user;
		m_user = (UamsUser) m_obj.getObject();

		createPane();
	}

	/**
	 * Switches the panel to another user without rebuilding the widgets; reset repopulates every
	 * tab from the new user.
	 */
	public void setObject(WUserObject user) {
		m_obj = user;
		m_user = (UamsUser) m_obj.getObject();

		reset();
	}

	/**
	 * Creates the tabs in the order Account, Roles, Properties, giving indices 0, 1 and 2, which
	 * match the case comments in MyChangeListener; tabbedPane is inherited from WUamsObjPanel.
	 */
	void createPane() {
		ImageIcon icon = null;

		tabbedPane = new JTabbedPane();

		m_AccountPanel = new AccountPanel();
		tabbedPane.addTab("Account", icon, m_AccountPanel, "Account info ");
		tabbedPane.setSelectedIndex(0);

		m_RolesPanel = new RolesPanel();
		tabbedPane.addTab("Roles", icon, m_RolesPanel, "Roles info ");

		m_PropsPanel = new PropertiesPanel();
		tabbedPane.addTab("Properties", icon, m_PropsPanel, "Properties info ");

		tabbedPane.addChangeListener(new MyChangeListener());

		reset();
	}

	/**
	 * With a null user each inner reset returns without touching the widgets, so the old values
	 * stay on screen.
	 */
	void reset() {
		m_AccountPanel.reset();
		m_RolesPanel.reset();
		m_PropsPanel.reset();
	}

	/*****************************************************************/
	/**********************  INNER PANELS DEFINITIONS ****************/
	/*****************************************************************/

	class AccountPanel extends JPanel {
		/**
		 * General info and credentials are stacked in column 0 of a grid, with the flags in column
		 * 1 beside them.
		 */
		GeneralPanel m_GeneralPanel = null;
		CredentialsPanel m_CredPanel = null;
		FlagsPanel m_FlagsPanel = null;

		AccountPanel() {
			setLayout(new GridLayout(0, 1, 12, 12));
			setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

			JPanel p = new JPanel();
			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();
			p.setLayout(gridbag);

			m_GeneralPanel = new GeneralPanel();
			c.gridx = 0;
			c.gridy = 0;
			gridbag.setConstraints(m_GeneralPanel, c);
			p.add(m_GeneralPanel);

			m_CredPanel = new CredentialsPanel();
			c.gridx = 0;
			c.gridy = 1;
			gridbag.setConstraints(m_CredPanel, c);
			p.add(m_CredPanel);

			m_FlagsPanel = new FlagsPanel();
			c.gridx = 1;
			c.gridy = 0;
			// gridheight 2 lets the status flags run beside both the general and the credentials
			// boxes; it is set last because the same constraints object is reused for every cell.
			c.gridheight = 2;
			c.anchor = GridBagConstraints.NORTHWEST;
			gridbag.setConstraints(m_FlagsPanel, c);
			p.add(m_FlagsPanel);

			JPanel pane1 = new JPanel(new GridLayout(0, 1, 12, 12));
			pane1.add(p);

			JPanel pane2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
			pane2.add(pane1, BorderLayout.EAST);

			JScrollPane sp = new JScrollPane(pane2);
			add(sp);
		}

		void reset() {
			m_GeneralPanel.reset();
			m_CredPanel.reset();
			m_FlagsPanel.reset();
		}
	}

	/**
	 * Read-only view of the user's name, last good and bad login times and bad-login count; all
	 * four fields are non-editable and only reset writes them.
	 */
	class GeneralPanel extends JPanel {
		private JTextField m_Name = null;
		private JTextField m_LastLog = null;
		private JTextField m_LastBadLog = null;
		private JTextField m_BadLogCount = null;

		GeneralPanel() {
			setBorder(BorderFactory.createEmptyBorder());
			setBounds(12, 12, 12, 12);
			setLayout(new GridLayout(0, 1, 12, 12));

			JPanel pane = new JPanel();
			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			pane.setLayout(gridbag);
			pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

			JLabel l = new JLabel("Name", SwingConstants.LEFT);
			l.setPreferredSize(new Dimension(100, 20));
			c.gridx = 0;
			c.gridy = 0;
			gridbag.setConstraints(l, c);
			pane.add(l);

			m_Name = new JTextField();
			m_Name.setEditable(false);
			m_Name.setPreferredSize(new Dimension(220, 20));
			c.gridx = 1;
			c.gridy = 0;
			// The constraints object is shared by all cells, so insets carry over unless reset:
			// value fields get a 12 px left gap, and rows after the first get a 12 px top gap.
			c.insets = new Insets(0, 12, 0, 0);
			gridbag.setConstraints(m_Name, c);
			pane.add(m_Name);

			l = new JLabel("Last login", SwingConstants.LEFT);
			c.gridx = 0;
			c.gridy = 1;
			c.insets = new Insets(12, 0, 0, 0);
			gridbag.setConstraints(l, c);
			pane.add(l);

			m_LastLog = new JTextField();
			m_LastLog.setEditable(false);
			c.gridx = 1;
			c.gridy = 1;
			c.insets = new Insets(12, 12, 0, 0);
			gridbag.setConstraints(m_LastLog, c);
			pane.add(m_LastLog);

			l = new JLabel("Last bad login", SwingConstants.LEFT);
			c.gridx = 0;
			c.gridy = 2;
			c.insets = new Insets(12, 0, 0, 0);
			gridbag.setConstraints(l, c);
			pane.add(l);

			m_LastBadLog = new JTextField();
			m_LastBadLog.setEditable(false);
			c.gridx = 1;
			c.gridy = 2;
			c.insets = new Insets(12, 12, 0, 0);
			gridbag.setConstraints(m_LastBadLog, c);
			pane.add(m_LastBadLog);

			l = new JLabel("Bad login count", SwingConstants.LEFT);
			c.gridx = 0;
			c.gridy = 3;
			c.insets = new Insets(12, 0, 0, 0);
			gridbag.setConstraints(l, c);
			pane.add(l);

			m_BadLogCount = new JTextField();
			m_BadLogCount.setEditable(false);
			c.gridx = 1;
			c.gridy = 3;
			c.insets = new Insets(12, 12, 0, 0);
			gridbag.setConstraints(m_BadLogCount, c);
			pane.add(m_BadLogCount);

			JPanel pane1 = new JPanel();
			pane1.setBorder(BorderFactory.createTitledBorder("General"));
			pane1.add(pane);

			JPanel pane2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
			pane2.add(pane1, BorderLayout.EAST);
			add(pane2);
		}

		void reset() {
			if (m_user == null)
				return;
			// getLoginDate(true) feeds the Last login field and getLoginDate(false) the Last bad
			// login field; both values are treated as epoch milliseconds by Date.
			Date lastLogin = new Date(m_user.getLoginDate(true));
			Date lastULogin = new Date(m_user.getLoginDate(false));

			m_Name.setText(m_user.getName());
			// A zero timestamp is shown as N/A instead of the epoch start; any other value uses
			// Date.toString in the default time zone.
			String text = (lastLogin.getTime() == 0) ? "N/A" : lastLogin.toString();
			m_LastLog.setText(text);

			text = (lastULogin.getTime() == 0) ? "N/A" : lastULogin.toString();
			m_LastBadLog.setText(text);

			text = "" + m_user.getBadLoginCount();
			m_BadLogCount.setText(text);
		}
	}

	/**
	 * Edits the account status bits through four checkboxes and the expiration date through a
	 * dialog, writing each change straight to m_user.
	 */
	class FlagsPanel extends JPanel {
		private JCheckBox disabled;
		private JCheckBox locked;
		private JCheckBox active;
		private JCheckBox neverExpired;
		private JTextField dateField;
		private JButton dateButton;
		/**
		 * Set while reset pushes user values into the checkboxes; setSelected fires item events
		 * when a state changes, and without this flag those events would write the same flags back
		 * and call fireChange.
		 */
		private boolean fromReset = false;

		FlagsPanel() {
			setBorder(BorderFactory.createEmptyBorder());
			setBounds(12, 12, 12, 12);
			setLayout(new GridLayout(0, 1, 12, 12));

			disabled = new JCheckBox("Disabled");
			disabled.setMnemonic(KeyEvent.VK_D);

			locked = new JCheckBox("Locked");
			locked.setMnemonic(KeyEvent.VK_L);

			active = new JCheckBox("Active");
			active.setMnemonic(KeyEvent.VK_A);

			neverExpired = new JCheckBox("Never  Expired");
			neverExpired.setMnemonic(KeyEvent.VK_N);

			CheckBoxListener myListener = new CheckBoxListener();
			disabled.addItemListener(myListener);
			locked.addItemListener(myListener);
			active.addItemListener(myListener);
			neverExpired.addItemListener(myListener);

			dateField = new JTextField();
			dateField.setEditable(false);
			dateField.setPreferredSize(new Dimension(220, 20));

			dateButton = new JButton("New date");
			// Sets only the starting state; reset and the never-expired checkbox keep the button
			// in step afterwards. With no user at construction the button starts enabled.
			if (m_user != null) {
				boolean b = m_user.getFlags(UamsUserInfo.ACCOUNT_NEVER_EXPIRED);
				if (b == true) {
					dateButton.setEnabled(false);
				}
			}

			dateButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (m_user == null)
						return;

					// Cancel or closing the dialog returns null and leaves the expiration
					// unchanged.
					String text = JOptionPane.showInputDialog(tabbedPane, "Enter new expiration date ( dd/mm/yyyy )",
							"Create new date", JOptionPane.QUESTION_MESSAGE);
					if (text == null)
						return;

					// With lenient parsing off, a day of 32 or a month of 13 throws ParseException
					// instead of rolling over into the next month or year. A valid entry gives
					// midnight of that day in the default time zone.
					SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
					format.setLenient(false);
					try {
						Date newDateObj = format.parse(text);
						long newDate = newDateObj.getTime();
						dateField.setText(newDateObj.toString());
						// The field and the user are updated before fireChange, so listeners see
						// the new expiration.
						m_user.setExpiration(newDate);
						fireChange();
					} catch (ParseException ex) {
						JOptionPane.showMessageDialog(tabbedPane, "Illegal date");
					}
				}
			});

			JPanel flagsPane = new JPanel(new GridLayout(0, 1, 12, 12));
			flagsPane.add(disabled);
			flagsPane.add(locked);
			flagsPane.add(active);
			flagsPane.add(neverExpired);

			JPanel textPane = new JPanel();
			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			textPane.setLayout(gridbag);

			c.gridx = 0;
			c.gridy = 0;
			gridbag.setConstraints(dateField, c);
			textPane.add(dateField);

			JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));

			JPanel butPane = new JPanel(new BorderLayout());
			buttonPane.add(dateButton);
			butPane.add(buttonPane, BorderLayout.SOUTH);

			JPanel datePane = new JPanel(new GridLayout(0, 1, 12, 12));
			datePane.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));
			datePane.add(textPane);
			datePane.add(butPane);

			JPanel datePane2 = new JPanel();
			datePane2.setBorder(BorderFactory.createTitledBorder("Expiration Date"));
			datePane2.add(datePane);

			JPanel datePane3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
			datePane3.add(datePane2, BorderLayout.EAST);

			JPanel pane = new JPanel(new GridLayout(0, 1, 12, 20));
			pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
			pane.add(flagsPane);
			pane.add(datePane3);

			JPanel pane1 = new JPanel();
			pane1.setBorder(BorderFactory.createTitledBorder("Status"));
			pane1.add(pane);

			JPanel pane2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
			pane2.add(pane1, BorderLayout.EAST);
			add(pane2);
		}

		/**
		 * Copies the four flag bits and the expiration into the widgets under the fromReset guard;
		 * the date is shown even when the never-expired flag is set, and the date button is
		 * enabled only while that flag is clear.
		 */
		void reset() {
			if (m_user == null)
				return;
			fromReset = true;

			disabled.setSelected(m_user.getFlags(UamsUserInfo.ACCOUNT_DISABLED));
			locked.setSelected(m_user.getFlags(UamsUserInfo.ACCOUNT_LOCKED));
			active.setSelected(m_user.getFlags(UamsUserInfo.ACCOUNT_ACTIVE));
			neverExpired.setSelected(m_user.getFlags(UamsUserInfo.ACCOUNT_NEVER_EXPIRED));

			long date = m_user.getExpiration();
			Date dateObj = new Date(date);
			dateField.setText(dateObj.toString());

			boolean b = m_user.getFlags(UamsUserInfo.ACCOUNT_NEVER_EXPIRED);
			dateButton.setEnabled(b != true);

			fromReset = false;
		}

		/**
		 * Maps the checkbox that fired to its single UamsUserInfo bit and sets or clears that bit
		 * on the user.
		 */
		class CheckBoxListener implements ItemListener {
			public void itemStateChanged(ItemEvent e) {
				if (m_user == null)
					return;
				if (fromReset)
					return;

				long flags = 0;
				// Any state other than DESELECTED counts as selected.
				boolean selected = (e.getStateChange() != ItemEvent.DESELECTED);
				Object source = e.getItemSelectable();

				if (source == disabled) {
					flags |= UamsUserInfo.ACCOUNT_DISABLED;
				} else if (source == locked) {
					flags |= UamsUserInfo.ACCOUNT_LOCKED;
					// Unlocking an account also zeroes its bad-login count; locking leaves the
					// count as it is.
					if (selected == false) {
						m_user.setBadLoginCount(0);
					}

				} else if (source == active) {
					flags |= UamsUserInfo.ACCOUNT_ACTIVE;
				} else if (source == neverExpired) {
					// While the account never expires, its expiration date cannot be changed from
					// this panel.
					flags |= UamsUserInfo.ACCOUNT_NEVER_EXPIRED;
					if (selected == true) {
						dateButton.setEnabled(false);
					} else {
						dateButton.setEnabled(true);
					}
				}

				// flags holds one bit, e.g. only ACCOUNT_LOCKED when the Locked box fires, so the
				// other status bits are untouched.
				if (selected == true) {
					m_user.setFlags(flags);
				} else {
					m_user.clearFlags(flags);
				}
				fireChange();
			}
		}
	}

	/**
	 * Shows whether the user's credential is active, expiring or expired, with its expiration, and
	 * replaces the credential through the New credentials dialog.
	 */
	class CredentialsPanel extends JPanel {
		private JTextField flags = null;
		private JTextField expiration = null;
		/**
		 * Wrapper around the credential last read or set; reset and the dialog both replace it,
		 * and its expiration is the fallback when the dialog's date is left blank.
		 */
		private WUamsCredential m_credentials;
		/**
		 * Dialog inputs, recreated on each New credentials click.
		 */
		private JPasswordField psw;
		private JPasswordField psw2;
		private JTextField date;

		CredentialsPanel() {

			setBorder(BorderFactory.createEmptyBorder());
			setBounds(12, 12, 12, 12);
			setLayout(new GridLayout(0, 1, 12, 12));

			JPanel flagsPane = new JPanel();
			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			flagsPane.setLayout(gridbag);

			flags = new JTextField();
			flags.setEditable(false);

			expiration = new JTextField();
			expiration.setEditable(false);

			JLabel l = new JLabel("Status");
			l.setPreferredSize(new Dimension(100, 20));
			c.gridx = 0;
			c.gridy = 0;
			gridbag.setConstraints(l, c);
			flagsPane.add(l);

			flags.setPreferredSize(new Dimension(220, 20));
			c.gridx = 1;
			c.gridy = 0;
			c.insets = new Insets(0, 12, 0, 0);
			gridbag.setConstraints(flags, c);
			flagsPane.add(flags);

			l = new JLabel("Expiration date");
			c.gridx = 0;
			c.gridy = 1;
			c.insets = new Insets(12, 0, 0, 0);
			gridbag.setConstraints(l, c);
			flagsPane.add(l);

			c.gridx = 1;
			c.gridy = 1;
			c.insets = new Insets(12, 12, 0, 0);
			gridbag.setConstraints(expiration, c);
			flagsPane.add(expiration);

			JButton newCred = new JButton("New credentials");
			newCred.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (m_user == null)
						return;

					String msgStringPassword = "Enter new password";
					psw = new JPasswordField();
					String msgStringConfirm = "Confirm new password";
					psw2 = new JPasswordField();
					String msgStringDate = "Enter new date - dd/mm/yyyy";
					String msgStringDateHint = "( or '0' for NeverExpired )";
					date = new JTextField();

					final Object[] array = { msgStringPassword, psw, msgStringConfirm, psw2, msgStringDate, msgStringDateHint, date };

					final String btnStringOk = "OK";
					final String btnStringCancel = "Cancel";

					final Object[] options = { "OK", "Cancel" };
					// -1 means no new expiration was chosen; the date handling below keeps it,
					// sets NEVER_EXPIRED for '0', or sets the parsed milliseconds.
					long expTime = -1;
					int selectedValue = WInputDialog.showOptionDialog("New Credentials", m_frame, m_AccountPanel, array,
							JOptionPane.QUESTION_MESSAGE,
							JOptionPane.OK_CANCEL_OPTION);
					Date dateObj = null;
					// Any result other than OK discards the input.
					if (selectedValue != JOptionPane.OK_OPTION) {
						return;
					}

					// Both entries are trimmed before comparison, so leading or trailing spaces
					// never become part of the stored password.
					String pswStr = new String(psw.getPassword()).trim();
					String pswStr2 = new String(psw2.getPassword()).trim();
					String dateStr = date.getText().trim();

					// A mismatch aborts before anything is changed.
					if (pswStr.compareTo(pswStr2) != 0) {
						JOptionPane.showMessageDialog(tabbedPane, "You entered different passwords");
						return;
					}

					// A blank date keeps expTime at -1, '0' selects NEVER_EXPIRED, and anything
					// else must parse strictly as dd/MM/yyyy or the handler aborts with no change.
					if ((dateStr == null) || (dateStr.compareTo("") == 0) || (dateStr.compareTo("0") == 0)) {
						if ((dateStr != null) && (dateStr.compareTo("0") == 0)) {
							expTime = WUamsCredential.NEVER_EXPIRED;
						}
					} else {
						SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
						format.setLenient(false);
						try {
							dateObj = format.parse(dateStr);
						} catch (ParseException ex) {
							JOptionPane.showMessageDialog(tabbedPane, "You entered illegal date");
							return;
						}
						expTime = dateObj.getTime();
					}

					// A blank password with a blank date leaves nothing to apply; a blank password
					// with a date still goes on and changes only the expiration.
					if ((expTime == -1) && (pswStr.compareTo("") == 0)) {
						JOptionPane.showMessageDialog(tabbedPane, "Nothing to change");
						return;
					}

					// Example: a new password with a blank date takes the current credential's
					// expiration, so only the password changes.
					if (expTime == -1) {
						expTime = m_credentials.getExpiration();
					}
					// A new password gives a fresh credential with the chosen or kept expiration; a
					// blank one keeps the current credential and gives it the chosen expiration.
					UamsCredential new_cred = new UamsPasswordCredential(pswStr, expTime);
					if (pswStr.compareTo("") == 0) {
						// If the current credential cannot be cloned, the handler returns without
						// changing anything.
						try {
							new_cred = (UamsCredential) m_credentials.clone();
						} catch (CloneNotSupportedException ex) {
							return;
						}
						new_cred.setExpiration(expTime);
					}
					// The wrapper and the user get the same credential object, so the status text
					// below reflects what was stored.
					m_credentials = new WUamsCredential(new_cred);
					m_user.setCredentials(new_cred);

					fireChange();

					// NEVER_EXPIRED is shown as text instead of being turned into a Date.
					if (expTime != WUamsCredential.NEVER_EXPIRED) {
						dateObj = new Date(expTime);
						expiration.setText(dateObj.toString());
					} else {
						expiration.setText("NEVER EXPIRED");
					}

					// Expired is checked last so it wins: a credential reporting both expiring and
					// expired shows CREDENTIALS EXPIRED.
					String temp = "CREDENTIALS ACTIVE";
					if (m_credentials.isExpiring() == true) {
						temp = "CREDENTIALS EXPIRING";
					}
					if (m_credentials.isExpired() == true) {
						temp = "CREDENTIALS EXPIRED";
					}
					flags.setText(temp);
				}
			});

			JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			JPanel createPane = new JPanel(new BorderLayout());
			buttonPane.add(newCred);
			createPane.add(buttonPane, BorderLayout.SOUTH);

			JPanel credPane = new JPanel(new GridLayout(0, 1, 12, 12));
			credPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			credPane.add(flagsPane);
			credPane.add(createPane);

			JPanel pane1 = new JPanel();
			pane1.setBorder(BorderFactory.createTitledBorder("Credentials"));
			pane1.add(credPane);

			JPanel credsPane2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
			credsPane2.add(pane1, BorderLayout.EAST);
			add(credsPane2);
		}

		void reset() {
			if (m_user == null)
				return;

			UamsCredential cred = m_user.getCredentials();
			// A user with no credential gets one at once, built with the user's name and
			// expiration value 1 and stored on the user; this write raises no fireChange.
			if (cred == null) {
				cred = new UamsPasswordCredential(m_user.getName(), 1L);
				m_user.setCredentials(cred);
			}

			m_credentials = new WUamsCredential(cred);

			// Active is the default unless the wrapper reports expiring or expired, with expired
			// taking precedence.
			String text = "CREDENTIALS ACTIVE";
			if (m_credentials.isExpiring() == true) {
				text = "CREDENTIALS EXPIRING";
			}
			if (m_credentials.isExpired() == true) {
				text = "CREDENTIALS EXPIRED";
			}
			flags.setText(text);

			long exp = m_credentials.getExpiration();
			String expDate = (exp == WUamsCredential.NEVER_EXPIRED) ? "NEVER EXPIRED" : new Date(exp).toString();
			expiration.setText(expDate);
		}
	}

	/**
	 * Lists the user's roles in a one-column table and adds or removes roles on m_user, keeping
	 * the table rows in step.
	 */
	class RolesPanel extends JPanel {
		private JTable table;

		RolesPanel() {

			setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			setBounds(12, 12, 12, 12);
			setLayout(new GridLayout(0, 1, 12, 12));

			Vector data = new Vector(); // vector of vectors
			Vector colNames = new Vector();
			colNames.addElement("Role Name");

			WTableModel tableModel = new WTableModel(data, colNames);
			table = new JTable(tableModel);
			// Single selection, so Remove Role acts on one row.
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Fills rows here only when m_user was already set at construction; otherwise reset
			// fills them later.
			refillTable();
			JScrollPane tablePane = new JScrollPane(table);

			JButton addButton = new JButton("Add Role");
			addButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (m_user == null)
						return;

					String msgStringRole = "Enter role name to add";

					final String btnStringOk = "OK";
					final String btnStringCancel = "Cancel";

					final Object[] options = { btnStringOk, btnStringCancel };

					// The dialog shows roleComboBox, inherited from WUamsObjPanel, and its
					// selected item supplies the role name.
					final Object[] array = { msgStringRole, roleComboBox, new JLabel(" ") };

					int selectedValue = WInputDialog.showOptionDialog("Add role", m_frame, m_PropsPanel, array,
							JOptionPane.QUESTION_MESSAGE,
							JOptionPane.OK_CANCEL_OPTION);

					if (selectedValue != JOptionPane.OK_OPTION) {
						return;
					}

					Object selectedItem = roleComboBox.getSelectedItem();
					// The selected item is cast to String and trimmed; no selection or a blank
					// name closes without change.
					String text = (selectedItem == null) ? null : ((String) selectedItem).trim();
					if ((text == null) || text.equals("")) {
						return;
					}
					// addRole returning false is treated as a duplicate role, and no row is added.
					if (m_user.addRole(text) == true) {
						Vector vec = new Vector();
						vec.addElement(text);
						((WTableModel) table.getModel()).insertRow(vec);
						fireChange();
					} else {
						JOptionPane.showMessageDialog(m_PropsPanel, "Object already has this role");
					}
				}

			});

			JButton remButton = new JButton("Remove Role");
			remButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int selectedRow = table.getSelectedRow();
					if ((m_user == null) || (selectedRow < 0))
						return;
					int confirm = JOptionPane.showConfirmDialog(tabbedPane,
							"Are you sure you want to delete the selected role?", "Remove role", JOptionPane.YES_NO_OPTION);
					if (confirm != JOptionPane.YES_OPTION)
						return;
					// The role name is read from column 0 of the selected row and removed from the
					// user before the row is deleted.
					Vector row = (Vector) ((WTableModel) table.getModel()).getRow(selectedRow);
					String text = (String) row.elementAt(0);
					m_user.removeRole(text);
					((WTableModel) table.getModel()).deleteRow(selectedRow);
					fireChange();
				}
			});

			JPanel bPane = new JPanel(new FlowLayout(FlowLayout.CENTER));

			JPanel bPane2 = new JPanel(new GridLayout(1, 0, 12, 12));
			bPane2.add(addButton);
			bPane2.add(remButton);
			bPane.add(bPane2, BorderLayout.EAST);

			JPanel pane = new JPanel(new BorderLayout(20, 20));
			pane.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
			pane.add(tablePane, BorderLayout.CENTER);
			pane.add(bPane, BorderLayout.SOUTH);

			JPanel pane2 = new JPanel(new GridLayout(0, 1, 12, 12));
			pane2.setBorder(BorderFactory.createTitledBorder("Roles"));
			pane2.add(pane);
			add(pane2);
		}

		/**
		 * Rebuilds the rows from getRoles(): rows are deleted from index 0 until none remain, then
		 * one single-cell row is inserted per role. With a null user the old rows stay.
		 */
		void refillTable() {
			Enumeration roles = null;

			if (m_user == null)
				return;

			while (table.getRowCount() > 0) {
				((WTableModel) table.getModel()).deleteRow(0);
			}

			roles = m_user.getRoles();
			while (roles.hasMoreElements()) {
				Vector vec = new Vector();
				vec.addElement(roles.nextElement());
				((WTableModel) table.getModel()).insertRow(vec);
			}
		}

		void reset() {
			refillTable();
		}
	}

	/**
	 * Edits the user's property table; new values can be stored as numbers or booleans by naming a
	 * type in the add dialog.
	 */
	class PropertiesPanel extends JPanel {
		private JTable table;
		/**
		 * Properties object read from the user on each refill; the add and remove handlers act on
		 * it.
		 */
		private UamsProperties m_properties;

		private JTextField key;
		private JTextField value;

		PropertiesPanel() {

			setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			setBounds(12, 12, 12, 12);
			setLayout(new GridLayout(0, 1, 12, 12));

			Vector data = new Vector(); // vector of vectors
			Vector colNames = new Vector();
			colNames.addElement("Key");
			colNames.addElement("Value");

			WTableModel tableModel = new WTableModel(data, colNames);
			table = new JTable(tableModel);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			refillTable();
			JScrollPane tablePane = new JScrollPane(table);

			JButton addButton = new JButton("Add Property");
			addButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					String msgStringType = "Enter property type";
					JTextField type = new JTextField();

					String msgStringKey = "Enter new key";
					key = new JTextField();
					String msgStringValue = "Enter new value";
					value = new JTextField();

					// Dialog rows: type, key and value prompts, each followed by its field.
					final Object[] array = { msgStringType, type, msgStringKey, key, msgStringValue, value };

					final String btnStringOk = "OK";
					final String btnStringCancel = "Cancel";

					final Object[] options = { "OK", "Cancel" };
					if (m_user == null)
						return;

					int selectedValue = WInputDialog.showOptionDialog("New property", m_frame, m_PropsPanel, array,
							JOptionPane.QUESTION_MESSAGE,
							JOptionPane.OK_CANCEL_OPTION);

					if (selectedValue == JOptionPane.OK_OPTION) {

						String typeStr = type.getText();

						String keyStr = key.getText();
						String valueStr = value.getText();
						// A key that is empty after trimming is rejected; a valid key is stored
						// untrimmed.
						if (keyStr.trim().compareTo("") == 0) {
							JOptionPane.showMessageDialog(m_PropsPanel, "You entered illegal key");
						} else {
							// The new row keeps the typed value string while the property stores
							// the parsed object: type 'int' with value '12' stores Integer 12 but
							// shows "12"; after a refill the row shows the stored object.
							Vector vec = new Vector();
							vec.addElement(keyStr);
							vec.addElement(valueStr);
							Object value;
							try {
								// A bad number, e.g. type 'int' with value '1.5', throws
								// NumberFormatException and aborts before anything is stored.
								value = parseString(typeStr, valueStr);
							} catch (NumberFormatException ex) {
								JOptionPane.showMessageDialog(m_PropsPanel, "You entered illegal value");
								return;
							}

							// put returns the previous value; non-null means the key existed, so
							// its old row is looked up by key and removed if found before the new
							// row is added, leaving one row per key.
							Object prev = m_properties.put(keyStr, value);

							if (prev != null) {// property exists
								int indx = ((WTableModel) table.getModel()).getRowIndex(keyStr);
								if (indx != -1) {
									((WTableModel) table.getModel()).deleteRow(indx);
								}
							}

							((WTableModel) table.getModel()).insertRow(vec);
							fireChange();
						}
					}
				}
			});

			JButton remButton = new JButton("Remove Property");
			remButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int selectedRow = table.getSelectedRow();
					if ((selectedRow < 0) || (m_user == null))
						return;
					int confirm = JOptionPane.showConfirmDialog(m_PropsPanel,
							"Are you sure you want to delete selected property", "Remove property",
							JOptionPane.YES_NO_OPTION);
					if (confirm != JOptionPane.YES_OPTION)
						return;
					Vector row = (Vector) ((WTableModel) table.getModel()).getRow(selectedRow);
					// Column 0 holds the key object, used as it is to remove the property.
					Object key = row.elementAt(0);
					m_properties.remove(key);
					((WTableModel) table.getModel()).deleteRow(selectedRow);
					fireChange();
				}
			});

			JPanel bPane = new JPanel(new FlowLayout(FlowLayout.CENTER));

			JPanel bPane2 = new JPanel(new GridLayout(1, 0, 12, 12));
			bPane2.add(addButton);
			bPane2.add(remButton);
			bPane.add(bPane2, BorderLayout.EAST);

			JPanel pane = new JPanel(new BorderLayout(20, 20));
			pane.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
			pane.add(tablePane, BorderLayout.CENTER);
			pane.add(bPane, BorderLayout.SOUTH);

			JPanel pane2 = new JPanel(new GridLayout(0, 1, 12, 12));
			pane2.setBorder(BorderFactory.createTitledBorder("Properties"));
			pane2.add(pane);
			add(pane2);
		}

		/**
		 * Converts the value text by type name, compared ignoring case: int or integer, long,
		 * short, double, float, bool or boolean. A null or blank type, or any other name, leaves
		 * the text a String. The numeric types throw NumberFormatException on bad input;
		 * Boolean.valueOf never throws and gives false for anything but 'true' in any case, so
		 * 'yes' becomes false.
		 */
		private Object parseString(String type, String val) {
			if ((type == null) || (type.trim().equals(""))) {
				return val;
			}
			if (type.equalsIgnoreCase("int") || type.equalsIgnoreCase("integer")) {
				return new Integer(Integer.parseInt(val));
			} else if (type.equalsIgnoreCase("long")) {
				return new Long(Long.parseLong(val));
			} else if (type.equalsIgnoreCase("bool") || type.equalsIgnoreCase("boolean")) {
				return Boolean.valueOf(val);
			} else if (type.equalsIgnoreCase("short")) {
				return new Short(Short.parseShort(val));
			} else if (type.equalsIgnoreCase("double")) {
				return new Double(Double.parseDouble(val));
			} else if (type.equalsIgnoreCase("float")) {
				return new Float(Float.parseFloat(val));
			}
			return val;
		}

		/**
		 * Clears the rows, then adds one row per key with the stored value object as the second
		 * cell, in the order keys() enumerates them.
		 */
		@SuppressWarnings("unchecked")
		void refillTable() {
			if (m_user == null)
				return;

			while (table.getRowCount() > 0) {
				((WTableModel) table.getModel()).deleteRow(0);
			}

			m_properties = m_user.getProperties();
			// A user without properties gets a new empty UamsProperties set on it, so the add and
			// remove handlers have an object to change.
			if (m_properties == null) {
				m_properties = new UamsProperties();
				m_user.setProperties(m_properties);
			}
			Enumeration keys = m_properties.keys();

			while (keys.hasMoreElements()) {
				Vector vec = new Vector();
				Object key = keys.nextElement();
				vec.addElement(key);
				vec.addElement(m_properties.get(key));
				((WTableModel) table.getModel()).insertRow(vec);
			}
		}

		void reset() {
			refillTable();
		}
	}

	/**
	 * Reads the selected tab's index; the cases follow the tab order from createPane and each only
	 * breaks, so switching tabs triggers nothing else.
	 */
	class MyChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			int index = ((JTabbedPane) e.getSource()).getSelectedIndex();
			switch (index) {
			case 0: // for account
				break;
			case 1: // for roles
				break;
			case 2: // for properties
				break;
			}
		}
	}

}
