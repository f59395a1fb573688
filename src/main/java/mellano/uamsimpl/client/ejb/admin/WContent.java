package mellano.uamsimpl.client.ejb.admin;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsRole;
import mellano.uams.UamsUser;
import mellano.uams.storage.UamsDataManager;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 *	WContent-	this component creates and controls the content area,
 * 		consisting of tree panel , for objects, and
 *		inner pane , depending on object selected - user or role panel.
 */
class WContent extends WMessanger {

	/**
	 * Set through setFrame; it must be called before createContent, because createMainPane hands
	 * this value to the user and role panels.
	 */
	protected Frame m_frame = null;						// frame
	protected Component m_componentPane;				// outer most pane for the scene
	protected WMessagePane msgPane;						// pane holds the messages to user
	protected JSplitPane mainPane;						// a split pane that holds tree and user/role panes
	protected JTree tree = null;
	protected WPopupMenu popup = null;					// popup menu for tree management
	protected WRoleComboBox roleComboBox = null;
	/**
	 * Assigned in setUamsManager; every storage call in this class goes through it together with
	 * session.
	 */
	protected UamsDataManager m_um = null;
	protected Object session = null;
	/**
	 * Type ids looked up by class name in setUamsManager; they stay -1 if that lookup throws.
	 */
	protected int userType = -1;
	protected int roleType = -1;
	private String login_user = null;
	protected ActionListener objectListener = null;

	protected WUserPanel userPanel = null;
	protected WRolePanel rolePanel = null;
	/**
	 * Counts of changed user and role objects; they drive the save-all, exit and save prompts and
	 * the menu enabling in paneUpdate, which treat any value above zero as unsaved work.
	 */
	protected int usersChanged = 0;
	protected int rolesChanged = 0;

	/**
	 * Create content of the main pane and create main pane menus.
	 */
	Component createContent() {
		// Created before the main pane because receiveMsg clears and writes to it on every
		// message.
		msgPane = new WMessagePane();
		createMainPane();

		// create outer most panes

		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
			mainPane,
			msgPane.getMessagePane());
		splitPane.setOneTouchExpandable(true);

		// record content outermost component
		m_componentPane = splitPane;
		return m_componentPane;
	}

	Component getContent() {
		return m_componentPane;
	}

	/**
	 * createMainPane must have run first, since roleComboBox is created there.
	 */
	void setUamsManager(Object session, UamsDataManager manager) {
		m_um = manager;
		this.session = session;
		try {
			userType = m_um.getTypeId("mellano.uams.UamsUser");
			roleType = m_um.getTypeId("mellano.uams.UamsRole");
		} catch (UamsException e) {
		}
		roleComboBox.setUamsManager(session, m_um);
	}

	void setFrame(Frame frame) {
		m_frame = frame;
	}

	void setLoginUser(String user) {
		login_user = user;
	}

	/**
	 *	Create main pane that will hold object lists and actions.
	 *	Create popup menu for the tree.
	 **/
	void createMainPane() {

		// define style of tree lines
		String lineStyle = "Angled";
		// create tree root
		DefaultMutableTreeNode top = new DefaultMutableTreeNode("UAMS Objects");
		DefaultTreeModel treeModel = new DefaultTreeModel(top);
		// create tree
		tree = new JTree(treeModel);
		tree.getSelectionModel().setSelectionMode
			(TreeSelectionModel.SINGLE_TREE_SELECTION);

		createNodes(top);

		// set the style of the tree lines
		tree.putClientProperty("JTree.lineStyle", lineStyle);
		// enable tooltips for the tree
		ToolTipManager.sharedInstance().registerComponent(tree);
		// renderer showing saved/unsaved icons for objects

		tree.setCellRenderer(new WTreeCellRenderer());
		// default selected node to 'top'
		tree.setSelectionPath(new TreePath(top.getPath()));

		//Listen for when the selection changes.
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {

				DefaultMutableTreeNode node;
				// A null selection is possible, for example when a selected node is removed, so it
				// is ignored.
				node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
				if (node == null) {return;}

				JPanel infoView = (JPanel) mainPane.getBottomComponent();
				// The right pane is rebuilt on every selection. Selecting the root or a type node
				// leaves it empty.
				infoView.removeAll();

				// right pane gets relevant panel if a user is selected,
				// otherwise nothing is displayed

				if (node instanceof WMutableTreeNode) {

					// Object nodes hold a WUserObject or a WRoleObject, so anything that isn't a
					// user object is handled as a role.
					WUamsObject objInfo = (WUamsObject) node.getUserObject();
					if (objInfo instanceof WUserObject) {
						userPanel.setObject((WUserObject) objInfo);
						infoView.add(userPanel.getComponent());
					} else {
						rolePanel.setObject((WRoleObject) objInfo);
						infoView.add(rolePanel.getComponent());
					}
				}
				// Needed after changing the children of a container that is already showing.
				infoView.validate();
				infoView.repaint();

				paneUpdate();
			}
		});

			// create popup menu for the tree in exreme left of the main pane
			popup = new WPopupMenu();
			popup.setListener(this);
			// mouse listener for the tree object
			MouseListener pl = new PopupListener();
			tree.addMouseListener(pl);
			// action listener for the user and role panels - marks the selected object as changed

			objectListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
					int index = -1;

					// if selected node is not an U/R object, do nothing
					if (node == null || !(node instanceof WMutableTreeNode))
						return;

					WUamsObject adminObj = (WUamsObject) node.getUserObject();
					if (adminObj.getChanged()) {
						return;
					}

					// get root node or root children nodes
					DefaultTreeModel trModel = (DefaultTreeModel) tree.getModel();
					DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
					DefaultMutableTreeNode root = (DefaultMutableTreeNode) trModel.getRoot();
					// 0 for an object under "Users" and 1 for one under "Roles".
					index = root.getIndex(parent);

					// increase the number of changes in a node  depending on object type

					if (index == 0) {
						usersChanged++;
					}
					if (index == 1) {
						rolesChanged++;
					}

					adminObj.setChanged(true);
					// Repaints the node so the renderer shows the unsaved icon and tooltip.
					trModel.nodeChanged(node);
					// update panes depending on some actions
					paneUpdate();

				}
			};

			// create panes
			userPanel = new WUserPanel();
			rolePanel = new WRolePanel();
			// add listeners to panels
			userPanel.addActionListener(objectListener);
			// Passes the frame as it is when this method runs, so setFrame has to come earlier.
			userPanel.setFrame(m_frame);
			rolePanel.addActionListener(objectListener);
			rolePanel.setFrame(m_frame);

			// the role combo box is shared by user and role panels
			String[] rolesList = new String[0];
			roleComboBox = new WRoleComboBox(rolesList);
			roleComboBox.setEditable(true);
			// Both panels share this one combo box, so its items follow the role nodes in the
			// tree.
			userPanel.setRoleComboBox(roleComboBox);
			rolePanel.setRoleComboBox(roleComboBox);


		// create split scroll_panes - left for the tree and right for the edit panel
		JScrollPane treeView = new JScrollPane(tree);
		JPanel infoView = new JPanel(new GridLayout());
		mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		mainPane.setTopComponent(treeView);
		mainPane.setBottomComponent(infoView);
		mainPane.setDividerLocation(200);
		mainPane.grabFocus();
	}

	/**
	 * Focus on tree and set default divider position.
	 */
	void init() {
		tree.requestFocus();
		JSplitPane sp = (JSplitPane) m_componentPane;
		// A proportional location takes effect only once the split pane has a size, so call this
		// after the frame is shown.
		sp.setDividerLocation(0.8);	// allocate 80% for the top window
	}

	/**
	 * Initialize tree with basic structure.
	 */
	void createNodes(DefaultMutableTreeNode top) {

		DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();

		// create the users type node

		DefaultMutableTreeNode child1 = new DefaultMutableTreeNode("Users");
		treeModel.insertNodeInto(child1, top, top.getChildCount());
		// create the roles type node
		DefaultMutableTreeNode child2 = new DefaultMutableTreeNode("Roles");
		treeModel.insertNodeInto(child2, top, top.getChildCount());
		tree.scrollPathToVisible(new TreePath(child2.getPath()));
	}

	/**
	 *	Handle incoming messages.
	 *	Either display them as errors, or
	 *	otherwise decode the code and find appropriate action.
	 */
	public void receiveMsg(int msg_type, int msg_code, String msg) {

		msgPane.clear();
		UamsObject obj = null;
		WUamsObject adminObj = null;
		String text = null;
		DefaultMutableTreeNode node = null;
		DefaultMutableTreeNode parent = null;
		WMutableTreeNode newChild = null;
		Enumeration children = null;
		boolean isObject = false;

		DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		// Set from the selection: -1 for the root or no selection, otherwise 0 for users or 1 for
		// roles. isObject is true when an object node, not a type node, is selected.
		int index = -1;

		// find out whether type or object is selected and whether type is 'users' or 'roles'
		node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		if (node != null && !node.isRoot()) {
			parent = (DefaultMutableTreeNode) node.getParent();
			// A type node is selected, so its own position under the root gives the type.
			if (parent.isRoot()) {
				index = parent.getIndex(node);
			}
			else {
				index = root.getIndex(parent);
				isObject = true;
			}
		}

		try {
			if (msg_type == 0) {
				int confirm;
				switch (msg_code) {
					// create new object
					case 0:
						// index is only set when a non-root node is selected, so once past this
						// check parent is not null.
						if (index == -1) {
							msgPane.ErrorMsg("Undefined object type");
							return;
						}
						text = JOptionPane.showInputDialog(
							mainPane,
							"Enter object name ",
							"Create new object",
							JOptionPane.QUESTION_MESSAGE);
						if (text == null) {
							return;
						}
						// Blank names are rejected, but the name is kept untrimmed when the object
						// is created.
						if (text.trim().compareTo("") == 0) {
							msgPane.ErrorMsg("Illegal name");
							return;
						}
						// The new node always goes under the type node, even when an object node
						// is selected.
						if (!parent.isRoot()) {
							node = parent;
						}
						newChild = null;
						try {
							// check if such an object is already exist -ask before create
							if (index == 0) {
								adminObj = getUser(text);
							}
							else {
								adminObj = getRole(text);
							}
						} catch (UamsNotFoundException exc) { }

						if (adminObj != null) {
							int confirm1 = JOptionPane.showConfirmDialog(mainPane,
								"This object already exists at the repository. Create anyway ?",
								"Create anyway? ",
								JOptionPane.YES_NO_OPTION);
							if (confirm1 != JOptionPane.YES_OPTION) {
								return;
							}
						}
						if (index == 0) {
							adminObj = new WUserObject((UamsUser) m_um.newObject(session, text, userType));
							usersChanged ++;
						}
						else {
							adminObj = new WRoleObject((UamsRole) m_um.newObject(session, text, roleType));
							rolesChanged ++;
						}

						// A new object exists only on the client until it is saved, so it starts
						// out changed and is counted above.
						adminObj.setChanged(true);
						newChild = new WMutableTreeNode(adminObj);

						if (newChild != null) {
							if (!insertTree(newChild, node)) {
								msgPane.EventMsg("Object '" + text + "' is already listed");
							}
							else {
								msgPane.EventMsg("New object '" + text + "' created");
								if (index == 1) {
									roleComboBox.addItem(text);
								}
							}
							// The new node is selected whether or not it was inserted.
							tree.setSelectionPath(new TreePath(newChild.getPath()));
						}
						else {
							msgPane.EventMsg("Creation failed");
						}
						break;

					// open object by name
					case 1:
						if (index == -1) {
							msgPane.ErrorMsg("Undefined object type");
							return;
						}
						// As with create, the node found is listed under the type node.
						if (!parent.isRoot()) {
							node = parent;
						}
						text = JOptionPane.showInputDialog(
							mainPane,
							"Enter object name ",
							"Open object",
							JOptionPane.QUESTION_MESSAGE);
						if (text == null) {
							return;
						}
						text = text.trim();
						if (text.compareTo("") == 0) {
							msgPane.ErrorMsg("Illegal name");
							return;
						}
						try {
							if (index == 0) {
								adminObj = getUser(text);}
							else {
								adminObj = getRole(text);}
							newChild = new WMutableTreeNode(adminObj);
						}
						catch (UamsNotFoundException nfe) {
							msgPane.EventMsg("Object '" + text + "' was not found at the repository");
							break;
						}
						if (newChild != null) {
							if (!insertTree(newChild, node)) {
								msgPane.EventMsg("Object '" + text + "' is already listed");
							}
							else {
								if (index == 1) {
									roleComboBox.addItem(text);
								}
							}
							tree.setSelectionPath(new TreePath(newChild.getPath()));
						}
					break;

					// open objects matching a search filter
					case 2:
						if (index == -1) {
							msgPane.ErrorMsg("Undefined object type");
							return;
						}
						ObjectFilterFinder finder = new ObjectFilterFinder();
						UamsEnumeration objects = null;
						try {
							// A cancelled dialog comes back as InterruptedException and ends the
							// action. A null result means the finder rejected its input or found
							// nothing.
							objects = finder.OpenWithFilter(index);
						}
						catch (InterruptedException ine) {
							// the search dialog was cancelled
							return;
						}

						if (objects == null) {
							msgPane.EventMsg("No objects found");
							break;
						}

						// for each object found, get it and add to the tree
						int countObj = 0;

						// Results always go under the type node for index, whatever node is
						// selected.
						node = (DefaultMutableTreeNode)
							((DefaultMutableTreeNode) treeModel.getRoot()).getChildAt(index);


						while (objects.hasMore()) {
							countObj++;
							// wrap the found user or role object
							if (index == 0) {
								adminObj = new WUserObject((UamsUser) objects.next());
							}
							else {
								adminObj = new WRoleObject((UamsRole) objects.next());
							}

							newChild = new WMutableTreeNode(adminObj);

							if (newChild != null) {
								if (!insertTree(newChild, node)) {
									msgPane.EventMsg("Node '" + newChild.toString() + "' is already listed", true);
								} else {
									if (index == 1) {
										roleComboBox.addItem(adminObj.getObject().getName());
									}
								}
							} else {
								msgPane.ErrorMsg("New node creation failed", true);
							}
						}
						if (newChild != null) {
							tree.scrollPathToVisible(new TreePath(newChild.getPath()));
						}
						paneUpdate();
						// countObj counts every object returned, including ones that were already
						// listed.
						msgPane.EventMsg(countObj + " objects found", true);
						break;

					// delete objects
					case 3:
						if (node.isRoot()) {
							msgPane.ErrorMsg("No object or type chosen");
							return;
						}
						confirm = JOptionPane.NO_OPTION;
						// A type node is selected, so every listed object of that type will be
						// deleted.
						if (parent != null && parent.isRoot()) {
							String tmp = index == 0 ? "user" : "role";
							confirm = JOptionPane.showConfirmDialog(mainPane,
								"Are you sure you want to delete " + tmp + " objects? ",
								"Delete objects",
								JOptionPane.YES_NO_OPTION);
						}
						else {
							confirm = JOptionPane.showConfirmDialog(mainPane,
								"Are you sure you want to delete the selected object? ",
								"Delete object",
								JOptionPane.YES_NO_OPTION);
						}
						if (confirm != JOptionPane.YES_OPTION) {
							return;
						}
						if (isObject) {
							parent = (DefaultMutableTreeNode) node.getParent();
							// get UamsObject from node and remove it from storage
							obj = ((WUamsObject) node.getUserObject()).getObject();
							// false means the logged-in administrator was refused, and the node
							// stays listed.
							if (!deleteObject(obj)) {
								return;
							}
							treeModel.removeNodeFromParent(node);
							tree.setSelectionPath(new TreePath(parent.getPath()));
							if (index == 1) {
								roleComboBox.removeItem(obj.getName());
							}
						}
						else {
							// Works from child 0 while deletions succeed. Each removal shifts the
							// rest down, so index 0 is always the next child.
							parent = node;
							int max = 0;
							while (parent.getChildCount() > max) {

								// iterate all children and remove them; a child that can't be deleted is skipped
								node = (WMutableTreeNode) parent.getChildAt(max);

								obj = ((WUamsObject) node.getUserObject()).getObject();
								// get UamsObjects from nodes and delete them from storage

								if (deleteObject(obj)) {

									treeModel.removeNodeFromParent(node);
									if (index == 1) {
										roleComboBox.removeItem(obj.getName());
									}
								}
								else {
									max = 1;
								}
							}
							tree.setSelectionPath(new TreePath(parent.getPath()));
						}
						break;

					// close objects from tree node
					case 4:
						if (node.isRoot()) {
							msgPane.ErrorMsg("No object or type chosen");
							return;
						}
						// Closing an object or type with nothing changed asks nothing. confirm
						// then stays NO_OPTION, so the nodes are removed without saving.
						boolean toSave = true;
						// only object or object type is accessible
						if (isObject) {
							toSave = ((WUamsObject) node.getUserObject()).getChanged();
						}
						else if (index == 0) {
							toSave = usersChanged > 0;
						}
						else {
							toSave = rolesChanged > 0;
						}

						confirm = JOptionPane.NO_OPTION;
						if (toSave) {
							confirm = JOptionPane.showConfirmDialog(mainPane,
								"Do you want to save the changes performed on object/s?",
								"Close object/s ",
								JOptionPane.YES_NO_CANCEL_OPTION);
							// Cancel, or closing the dialog, ends the action and keeps every node.
							if (confirm != JOptionPane.YES_OPTION && confirm != JOptionPane.NO_OPTION) {
								return;
							}
						}
						// if an object is chosen, close it from tree, or get type name and close all objects  of that type
						if (isObject) {
							parent = (DefaultMutableTreeNode) node.getParent();
							adminObj = (WUamsObject) node.getUserObject();
							if (confirm == JOptionPane.YES_OPTION) {
								saveObject(adminObj);
							}
							treeModel.removeNodeFromParent(node);
						}
						else {
							parent = node;
							// Always takes the first child, because each removal shifts the
							// remaining children down.
							while (parent.getChildCount() > 0) {
								// iterate all children and remove them
								node = (WMutableTreeNode) parent.getFirstChild();
								adminObj = (WUamsObject) node.getUserObject();
								if (confirm == JOptionPane.YES_OPTION) {
									saveObject(adminObj);
								}
								treeModel.removeNodeFromParent(node);
							}
						}
						tree.setSelectionPath(new TreePath(parent.getPath()));
						break;

					// close all objects
					case 5:
						closeAllObjects();
						tree.setSelectionPath(new TreePath(root.getPath()));
						break;

					// save objects in a tree node
					case 6:
						if (node.isRoot()) {
							msgPane.ErrorMsg("No object or type chosen");
							return;
						}
						// if an object is chosen, save it,
						// or get type name and save all objects of that type

						if (isObject) {
							saveObject((WUamsObject) node.getUserObject());
							treeModel.nodeChanged(node);
						}
						else {
							parent = node;
							children = parent.children();
							while (children.hasMoreElements()) {
								node = (WMutableTreeNode) children.nextElement();
								saveObject((WUamsObject) node.getUserObject());
								treeModel.nodeChanged(node);
							}
							// reset number of changed objects
							if (index == 0) {
								usersChanged = 0;
							}
							else {
								rolesChanged = 0;
							}
						}
						paneUpdate();
						break;

					// save all objects
					case 7:
						saveAllObjects();
						paneUpdate();
						break;

					// go to object
					case 8:
						if (index == -1) {
							msgPane.ErrorMsg("Undefined object type");
							return;
						}
						text = JOptionPane.showInputDialog(
							mainPane,
							"Enter object name ",
							"Go to object",
							JOptionPane.QUESTION_MESSAGE);
						if (text == null) {
							return;
						}
						text = text.trim();
						if (text.compareTo("") == 0) {
							msgPane.ErrorMsg("Illegal name");
							return;
						}
						// search the name among objects , and if one is found, select it
						parent = (DefaultMutableTreeNode) root.getChildAt(index);
						int count = parent.getChildCount();
						boolean found = false;
						for (int i = 0; i < count; i++) {
							newChild = (WMutableTreeNode) parent.getChildAt(i);
							if (text.equalsIgnoreCase(newChild.toString())) {
								tree.setSelectionPath(new TreePath(newChild.getPath()));
								found = true;
								break;
							}
						}
						if (!found) {
							msgPane.EventMsg("Object '" + text + "' is not listed");
						}
						break;

					// exit
					case 10:
						exit();
						break;
				}
			}
			else if (msg_type == 1) {
				msgPane.ErrorMsg(msg);
			}
		} catch (Exception ex) {
			msgPane.ErrorMsg(ex.getMessage());
		}
		// Skipped by the early returns above. It only runs after a switch break or a caught
		// exception.
		tree.requestFocus();
	}

	// fetch a user from storage and wrap it
	WUserObject getUser(String name) throws Exception {

		WUserObject adminObj = null;
		// Throws UamsNotFoundException when the name is not stored. Case 0 relies on that to leave
		// adminObj null.
		UamsUser user = (UamsUser) m_um.getObject(session, name, userType);
		adminObj = new WUserObject(user);
		return adminObj;
	}

	// fetch a role from storage and wrap it
	WRoleObject getRole(String name) throws Exception {
		WRoleObject adminObj = null;
		UamsRole role = (UamsRole) m_um.getObject(session, name, roleType);
		adminObj = new WRoleObject(role);
		return adminObj;
	}

	// remove obj from the storage
	boolean deleteObject(UamsObject obj) throws Exception {

		String name = obj.getName();
		// The logged-in administrator can't be deleted; names are compared ignoring case.
		// Returning false keeps the node in the tree.
		if (name.equalsIgnoreCase(login_user) && obj instanceof UamsUser) {
			JOptionPane.showMessageDialog(mainPane,
				"Can not delete current administrator",
				"Error Message",
				JOptionPane.ERROR_MESSAGE);
			return false;
		}

		try {
			if (obj instanceof UamsUser) {
				m_um.removeObject(session, obj.getName(), userType);
			}
			else {
				m_um.removeObject(session, obj.getName(), roleType);
			}
		} catch (UamsNotFoundException e) {
		}
		return true;
	}

	// save the object into storage
	void saveObject(WUamsObject adminObj) throws RemoteException, UamsException {


		UamsObject obj = adminObj.getObject();
		// We are trying to add to UamsStorage. If the object
		// exists in the storage, it would not be added and
		// exception would be thrown. So after rising of
		// exception we would use setObject() method.
		try {
			if (obj instanceof UamsUser) {
				m_um.addObject(session, obj, userType);
			}
			else {
				m_um.addObject(session, obj, roleType);
			}
		} catch (UamsDuplicationException e) {
			// if we are trying to save the current administrator we should ask
			// user for being sure
			if (obj.getName().equalsIgnoreCase(login_user) && adminObj.getChanged()) {
				int confirm = JOptionPane.showConfirmDialog(mainPane,
					"Attempt to change current administrator. " +
					"Save anyway? ",
					"Save current administrator ",
					JOptionPane.YES_NO_OPTION);
				if (confirm != JOptionPane.YES_OPTION) {
					// Declining leaves the object marked changed and the counters as they are.
					return;
				}
			}
			if (obj instanceof UamsUser) {
				m_um.setObject(session, obj, userType);
			}
			else {
				m_um.setObject(session, obj, roleType);
			}
		}
		// Only reached once the object is stored. A storage exception from either call propagates
		// and leaves the object marked changed. Only a changed object was counted.
		boolean counted = adminObj.getChanged();
		adminObj.setChanged(false);

		if (counted && obj instanceof UamsUser) {
			usersChanged--;
		}
		else if (counted) {
			rolesChanged--;
		}
		msgPane.EventMsg("Object/s saved");
	}

	/**
	 * Saves every listed object of both types, changed or not, then clears both counters.
	 */
	void saveAllObjects() throws Exception {

		WMutableTreeNode node = null;
		DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		int chldNum = root.getChildCount();

		for (int i = 0; i < chldNum; i++) {
			Enumeration children = root.getChildAt(i).children();
			// iterate all children and save them
			while (children.hasMoreElements()) {

				node = (WMutableTreeNode) children.nextElement();
				saveObject((WUamsObject) node.getUserObject());
				treeModel.nodeChanged(node);
			}
		}
		// reset number of changed objects
		usersChanged = 0;
		rolesChanged = 0;
	}

	// close all objects from tree -
	// it actually means closing each object from each veriation of type

	void closeAllObjects() throws Exception {

		WMutableTreeNode node = null;
		// Without unsaved changes no dialog is shown and confirm stays NO_OPTION, so objects are
		// closed without saving.
		int confirm = JOptionPane.NO_OPTION;
		if (usersChanged > 0 || rolesChanged > 0) {
			confirm = JOptionPane.showConfirmDialog(mainPane,
				"Do you want to save the changes before closing all objects?",
				"Close all object ",
				JOptionPane.YES_NO_CANCEL_OPTION);
		}

		if (confirm == JOptionPane.CANCEL_OPTION || confirm == JOptionPane.CLOSED_OPTION) {
			return;
		}

		DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		int chldNum = root.getChildCount();
		DefaultMutableTreeNode parent;

		for (int i = 0; i < chldNum; i++) {

			parent = (DefaultMutableTreeNode) root.getChildAt(i);

			// iterate all children and remove them
			while (parent.getChildCount() > 0) {

				node = (WMutableTreeNode) parent.getFirstChild();

				// Only an explicit YES saves before removing.
				if (confirm == JOptionPane.YES_OPTION) {
					saveObject((WUamsObject) node.getUserObject());
				}
				treeModel.removeNodeFromParent(node);
			}
		}
		tree.setSelectionPath(new TreePath(root.getPath()));
	}

	/**
	 * This only offers to save. Returning, including on cancel, doesn't close anything; whatever
	 * called with code 10 decides what happens next.
	 */
	void exit() throws Exception {
		// ask whether to save unsaved changes before the exit

		if (usersChanged <= 0 && rolesChanged <= 0) {
			return;
		}
		int confirm = JOptionPane.showConfirmDialog(mainPane,
			"Do you want to save the changes before the exit?",
			"Exit ",
			JOptionPane.YES_NO_CANCEL_OPTION);

		if (confirm == JOptionPane.CANCEL_OPTION) {
			return;
		}
		if (confirm == JOptionPane.YES_OPTION) {
			saveAllObjects();
		}
	}

	// insert newChild into parent keeping nodes in alphabetical order; fails if the name is already listed
	boolean insertTree(DefaultMutableTreeNode newChild,
			   DefaultMutableTreeNode parent) {

		boolean success = false;
		if (parent == null || newChild == null) {
			return success;
		}
		DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();

		int childCount = parent.getChildCount();
		int cur = 0;
		String name = newChild.toString().trim();

		for (; cur < childCount;) {
			if (name.compareTo(parent.getChildAt(cur).toString().trim()) <= 0) {
				break;
			}
			cur++;
		}
		if (cur < childCount &&
			name.equalsIgnoreCase(parent.getChildAt(cur).toString().trim())) {
			return false;
		}
		treeModel.insertNodeInto(newChild, parent, cur);

		success = true;
		return success;
	}


	// action codes: 0 create, 1 open, 2 open by filter, 3 delete, 4 close,
	// 5 close all, 6 save, 7 save all, 8 go to object
	void paneUpdate() {

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();

		// if no object is selected, do nothing
		if (node == null) {
			return;
		}

		// we enable  save all if there are objects to save and close all if there are objects to close
		if (usersChanged <= 0 && rolesChanged <= 0) {
			sendMsg(2, 7, "DISABLE");
		}
		else {
			sendMsg(2, 7, "ENABLE");
		}
		if (root.getChildAt(0).getChildCount() <= 0 && root.getChildAt(1).getChildCount() <= 0) {
			sendMsg(2, 5, "DISABLE");
		}
		else {
			sendMsg(2, 5, "ENABLE");
		}

		if (node.isRoot()) {
			sendMsg(2, 0, "DISABLE");
			sendMsg(2, 1, "DISABLE");
			sendMsg(2, 2, "DISABLE");
			sendMsg(2, 6, "DISABLE");
			sendMsg(2, 4, "DISABLE");
			sendMsg(2, 3, "DISABLE");
			sendMsg(2, 8, "DISABLE");
		}

		// conditionals depending whether selected node is user or role
		else {

			sendMsg(2, 0, "ENABLE");
			sendMsg(2, 1, "ENABLE");
			sendMsg(2, 2, "ENABLE");
			sendMsg(2, 8, "ENABLE");

			if (node instanceof WMutableTreeNode) {
				if (((WUamsObject) node.getUserObject()).getChanged()) {
					sendMsg(2, 6, "ENABLE");
				}
				else {
					sendMsg(2, 6, "DISABLE");
				}
				sendMsg(2, 4, "ENABLE");
				sendMsg(2, 3, "ENABLE");
			}
			else {
				boolean canSave = true;
				// A type node that isn't "Users" is taken to be "Roles".
				if (node.toString().equalsIgnoreCase("Users")) {
					canSave = usersChanged > 0;
				}
				else {
					canSave = rolesChanged > 0;
				}
				if (canSave) {
					sendMsg(2, 6, "ENABLE");
				}
				else {
					sendMsg(2, 6, "DISABLE");
				}

				if (node.getChildCount() > 0) {
					sendMsg(2, 4, "ENABLE");
					sendMsg(2, 3, "ENABLE");
				}
				else {
					sendMsg(2, 4, "DISABLE");
					sendMsg(2, 3, "DISABLE");
				}
			}
		}
	}

	// dialog that handles input for the user, for filter
	class ObjectFilterFinder {

		JTextField filter = null;
		JTextField maxNum = null;
		int maxObj = 0;

		/**
		 * index 0 searches users, anything else searches roles. The filter field starts with a
		 * match-all filter for that type, and the limit starts at 10.
		 */
		UamsEnumeration OpenWithFilter(int index) throws Exception,InterruptedException {

			UamsEnumeration objects = null;
			String msgStringFilter = "Enter UAMS search filter",
			filter_str = index == 0 ? "(user=*)" : "(role=*)";

			JTextField filter = new JTextField(filter_str);
			filter.selectAll();

			String msgStringMaxNum = "Enter maximum number of objects";
			JTextField maxNum = new JTextField("10");

			Object[] array = { msgStringFilter, filter, msgStringMaxNum, maxNum};

			int selectedVal = WInputDialog.showOptionDialog("Search objects", m_frame,
				mainPane, array, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
			if (selectedVal != JOptionPane.YES_OPTION) {
				// Cancel is signalled by this exception, not by a null result, so the caller can
				// tell it apart from a failed search.
				throw new InterruptedException();
			}
			try {
				maxObj = Integer.parseInt(maxNum.getText().trim());
			} catch (NumberFormatException nfe) {
				msgPane.ErrorMsg("NumberFormatException while parsing integer");
				return null;
			}
			// The limit must be a positive integer. Any other input is reported here and gives
			// null.
			if (maxObj <= 0) {
				msgPane.ErrorMsg("Illegal maximum objects number");
				return null;
			}
			if (index == 0) {
				objects = m_um.getObjects(session, filter.getText(), maxObj, userType);
			}
			else {
				objects = m_um.getObjects(session, filter.getText(), maxObj, roleType);
			}
			return objects;
		}
	}

	/**
	 * Listens on both press and release because which of them is the popup trigger depends on the
	 * platform.
	 */
	class PopupListener extends MouseAdapter {
		 public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		 }

		 public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		 }

		 private void maybeShowPopup(MouseEvent e) {

			 if (e.isPopupTrigger()) {


				TreePath selPath = tree.getPathForLocation(e.getX(),e.getY());
				if (selPath == null) {
					return;
				}
				// Selects the node under the pointer first, so the popup's actions reach
				// receiveMsg with that node as the selection.
				tree.setSelectionPath(selPath);
				DefaultMutableTreeNode node =
					(DefaultMutableTreeNode)selPath.getLastPathComponent();
				// The root gets no popup menu.
				if (node.isRoot()) {
					return;
				}
				if (node instanceof WMutableTreeNode) {
					popup.showObjectPopupMenu(e.getComponent(),
						e.getX(), e.getY(),
						((WUamsObject)node.getUserObject()).getChanged());
				}
				else {
					popup.showTypePopupMenu(e.getComponent(),
						e.getX(), e.getY(),
						node.toString().equalsIgnoreCase("Users") ? usersChanged > 0 : rolesChanged > 0,
						node.getChildCount() > 0);
				}
			}
		}
	}

	// inner class of WContent for rendering tree nodes
	class WTreeCellRenderer extends DefaultTreeCellRenderer {

		ImageIcon userSavedIcon = null;
		ImageIcon userUnSavedIcon = null;
		ImageIcon roleSavedIcon = null;
		ImageIcon roleUnSavedIcon = null;

		public WTreeCellRenderer() {

			// Icons are loaded through the system class loader. A resource that isn't found leaves
			// its icon null, and that node then shows no icon.
			URL iconURL = ClassLoader.
				getSystemResource("mellano/uamsimpl/client/ejb/admin/res/user_2.jpg");
			if (iconURL != null) {
				userSavedIcon = new ImageIcon(iconURL);
			}

			iconURL = ClassLoader.
				getSystemResource("mellano/uamsimpl/client/ejb/admin/res/user_1.jpg");
			if (iconURL != null) {
				userUnSavedIcon = new ImageIcon(iconURL);
			}

			iconURL = ClassLoader.
				getSystemResource("mellano/uamsimpl/client/ejb/admin/res/role_2.jpg");
			if (iconURL != null) {
				roleSavedIcon = new ImageIcon(iconURL);
			}

			iconURL = ClassLoader.
				getSystemResource("mellano/uamsimpl/client/ejb/admin/res/role_1.jpg");
			if (iconURL != null) {
				roleUnSavedIcon = new ImageIcon(iconURL);
			}
		}

		/**
		 * Get the component for a node in the tree.
		 * User and role object nodes get an icon and tooltip depending on
		 * whether the object is saved or not.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value,
						      boolean sel,
						      boolean expanded,
						      boolean leaf,
						      int row,
						      boolean hasFocus) {
			// calling of parent getTreeCellRendererComponent
			super.getTreeCellRendererComponent(tree, value, sel,
				expanded, leaf, row,
				hasFocus);

			switch (isWUamsObject(value)) {
				case 0:
					boolean isChanged = ((WUamsObject) ((WMutableTreeNode) value).getUserObject()).getChanged();
					if (isChanged) {
						setIcon(userUnSavedIcon);
						setToolTipText("Not saved ");
					}
					else {
						setIcon(userSavedIcon);
						setToolTipText("Saved ");
					}
					break;

				case 1:
					isChanged = ((WUamsObject) ((WMutableTreeNode) value).getUserObject()).getChanged();
					if (isChanged) {
						setIcon(roleUnSavedIcon);
						setToolTipText("Not saved ");
					}
					else {
						setIcon(roleSavedIcon);
						setToolTipText("Saved ");
					}
					break;

				default:
					// The renderer component is reused for every cell, so the tooltip set for an
					// object node must be cleared here.
					setToolTipText(null); //no tool tip
					break;
			}
			return this;
		}

		/**
		 * Get the type of a user or role tree node.
		 * @param	value - node checked
		 * @return index of the node's type under the root if value is an object node, -1 otherwise
		 */
		protected int isWUamsObject(Object value) {

			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

			if (!(node instanceof WMutableTreeNode)) {
				return -1;}

			DefaultMutableTreeNode parent = (DefaultMutableTreeNode)
				node.getParent();

			if (parent == null || parent.isRoot()) {
				return -1;
			}

			DefaultMutableTreeNode root = (DefaultMutableTreeNode)
				parent.getParent();

			if (root == null) {
				return -1;
			}
			return root.getIndex(parent);
		}
	}

}
