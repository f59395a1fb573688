/*
 * Runs a Swing desktop editor for XML event-bundle documents, each shown in a LogContent internal
 * frame on one JDesktopPane. The menu bar and tool bar report user actions as type-0 messages to
 * receiveMsg, which dispatches by code to the create, open, close, save, navigate and edit
 * methods. The editor answers with type-2 ENABLE/DISABLE messages: codes 4, 8, 11 and 12 follow
 * whether any document is open, and codes 6 and 7 follow the changedFrames count of unsaved
 * documents. The directory of the last opened file is kept in a properties file so the file
 * chooser starts there next time.
 */
package mellano.uamsimpl.tools.log.edit;

import mellano.uamsimpl.tools.log.compiler.EventBundleParser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.filechooser.FileFilter;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EventBundleEditor extends JFrame implements InternalMessanger {

	/**
	 * Set only through setListener and read only by sendMsg.
	 */
	private InternalMessanger m_listener = null;
  
	protected final String  DefaultFileName = "Untitled.xml";
    private static final String PROPERTIES_FILE = "EventBundleEditor.properties";
    private static final String XML_DIRECTORY_PROPERTY = "XML_DIRECTORY_PROPERTY";
	private static final int border = 80; // size of screen border
	/**
	 * Number of open frames with unsaved changes; createFrame and message 9 raise it, and a
	 * successful save or closing a changed frame lowers it.
	 */
	private int changedFrames = 0;
	/**
	 * LogContent frames in the order they were added; closeFrame(int) removes by this index.
	 */
	private Vector frames;
	private LogMenuBar menubar;
	private LogToolBar toolbar;
	private JDesktopPane desktop;
	private JFileChooser filechooser;
    /**
     * Filled from PROPERTIES_FILE, a relative path resolved against the working directory.
     */
    private Properties properties = new Properties();

	public EventBundleEditor() {

		super("LogEventBundle Editor");

        try {
            // A missing or unreadable file is ignored, leaving no stored directory so the chooser
            // opens in its default location.
            properties.load(new FileInputStream(PROPERTIES_FILE));
        }
        catch(IOException iox) {}

		frames = new Vector();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the window with an 80-pixel margin, e.g. a 1920x1080 screen gives a 1760x920
		// window at (80, 80).
		setBounds(border, border, screenSize.width - 2 * border, screenSize.height - 2 * border);

		addWindowListener(new WindowAdapter() {
			// Closing the window goes through exit so unsaved documents can be saved first.
			public void windowClosing(WindowEvent e) {
				exit(0);
			}
		});

		desktop = new JDesktopPane();
		JPanel generalPane = new JPanel(new BorderLayout());

		menubar = new LogMenuBar();
		// Both bars get this editor as listener so their actions arrive at receiveMsg.
		menubar.setListener(this);
		setJMenuBar(menubar.createMenu());

		toolbar = new LogToolBar();
		toolbar.setListener(this);
		generalPane.add(toolbar.createToolBar(), BorderLayout.NORTH);

		generalPane.add(desktop, BorderLayout.CENTER);
		setContentPane(generalPane);

		// internal frames are dragged as an outline
		desktop.putClientProperty("JDesktopPane.dragMode", "outline");

        String xmlDirectoryName = properties.getProperty(XML_DIRECTORY_PROPERTY);
        File xmlDirectory = null;
        if(xmlDirectoryName != null) {
            xmlDirectory = new File(xmlDirectoryName);
            // A stored path that no longer exists or is not a directory is dropped, falling back
            // to the default chooser.
            if(!xmlDirectory.exists() || !xmlDirectory.isDirectory()) xmlDirectory = null;
        }

        if(xmlDirectory == null) {
            filechooser = new JFileChooser();
        }
        else {
            filechooser = new JFileChooser(xmlDirectory);
        }

		filechooser.addChoosableFileFilter ( new FileFilter() {
		 	// Directories pass so the user can browse into them.
		 	public boolean accept(File f) {
		 		if (f.isDirectory()) return true;

		 		String ext = null;
		    	String s = f.getName();
		    	int i = s.lastIndexOf('.');

		    	// i > 0 rejects names starting with a dot and the upper bound rejects a trailing
		    	// dot, so ".xml" and "data." fail while "Bundle.XML" passes after lowercasing.
		    	if (i > 0 &&  i < s.length() - 1) {
		        	ext = s.substring(i+1).toLowerCase();
		    	}

					if (ext != null) {
		        	if ( ext.equals("xml") ) return true;
		    	}

		    	return false;
		 	}

	 		public String getDescription() {
		 		return "*.xml";
	 		}
	 	});
	}

	/**
	 * Asks once for all unsaved frames; choosing No or dismissing the dialog exits without saving,
	 * and exit happens even if saving reports an error.
	 */
	protected void exit(int code) {
		if (changedFrames > 0) {
			int res = JOptionPane.showConfirmDialog(this,  "Do you want to save changes?", "Closing document", JOptionPane.YES_NO_OPTION);
			if (res == JOptionPane.YES_OPTION) saveAllFrames();
		}

		System.exit(code);
	}

	/**
	 * A null frame is ignored; adding the first document enables codes 4, 8, 11 and 12.
	 */
	protected void addFrame(LogContent frame) {
		if (frame == null) return;

		desktop.add(frame);
		frames.addElement(frame);
		frame.setListener(this);

		if (frames.size() == 1) { // first document
			menubar.receiveMsg(2, 4, "ENABLE");
			menubar.receiveMsg(2, 8, "ENABLE");
            menubar.receiveMsg(2, 11, "ENABLE");
            menubar.receiveMsg(2, 12, "ENABLE");
			toolbar.receiveMsg(2, 4, "ENABLE");
			toolbar.receiveMsg(2, 8, "ENABLE");
		}

		// createFrame calls this with the change flag set but before counting it, so for a new
		// document changedFrames is still 0 and the save controls get enabled here.
		if (frame.changed && changedFrames == 0) {
			menubar.receiveMsg(2, 6, "ENABLE");
			menubar.receiveMsg(2, 7, "ENABLE");
			toolbar.receiveMsg(2, 6, "ENABLE");
			toolbar.receiveMsg(2, 7, "ENABLE");
		}
	}

	/**
	 * Returns false only for an out-of-range index; the frame is not removed from the desktop
	 * here, which the caller does.
	 */
	protected boolean closeFrame(int index) {
		if (index < 0 || index >= frames.size()) return false;

		LogContent frame = (LogContent)frames.elementAt(index);
		if (frame.changed) {
			int res = JOptionPane.showConfirmDialog(this,  "Do you want to save changes?", "Closing document", JOptionPane.YES_NO_OPTION);
			if (res == JOptionPane.YES_OPTION) saveFrame(frame);
			// Still changed means the user chose No or the save failed or was cancelled; a
			// successful save already lowered the counter in saveFrame.
			if (frame.changed) changedFrames--;
		}
		frames.removeElementAt(index);
		if (frames.size() == 0) {
			menubar.receiveMsg(2, 4, "DISABLE");
			menubar.receiveMsg(2, 8, "DISABLE");
        	menubar.receiveMsg(2, 11, "DISABLE");
        	menubar.receiveMsg(2, 12, "DISABLE");
			toolbar.receiveMsg(2, 4, "DISABLE");
			toolbar.receiveMsg(2, 8, "DISABLE");
		}

		if (changedFrames == 0) {
			menubar.receiveMsg(2, 6, "DISABLE");
			menubar.receiveMsg(2, 7, "DISABLE");
			toolbar.receiveMsg(2, 6, "DISABLE");
			toolbar.receiveMsg(2, 7, "DISABLE");
		}

		return true;
	}

	/**
	 * The frame has no file, so its first save asks for a path.
	 */
	protected void createFrame() {
		try {
			LogContent frame = new LogContent(createEmptyDocument(), null, this);
			// Closing is left to the listener, which calls closeFrame() so the save prompt runs
			// before the frame goes away.
			frame.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			frame.addInternalFrameListener (  new InternalFrameListener() {
				public void internalFrameActivated(InternalFrameEvent e){}
				public void internalFrameDeactivated(InternalFrameEvent e){}
				public void internalFrameClosed(InternalFrameEvent e){}
				public void internalFrameClosing(InternalFrameEvent e){
					closeFrame();
				}
				public void internalFrameOpened(InternalFrameEvent e){}
				public void internalFrameIconified(InternalFrameEvent e) {}
				public void internalFrameDeiconified(InternalFrameEvent e){}
			});

			// Marked changed before addFrame so the save controls are enabled, then counted once
			// here.
			frame.setChangeStatus(true);
			frame.setVisible(true);
			addFrame(frame);
			changedFrames++;

			// A vetoed maximize or select is ignored and the frame keeps its normal size.
			try { // go to maximized
				frame.setMaximum(true);
				frame.setSelected(true);
			} catch ( PropertyVetoException e ) {}

			frame.init();
		} catch ( IllegalArgumentException iae ) {
		}
	}

	/**
	 * A null or missing file yields a fresh empty document; null is returned on any parse failure
	 * and callers treat it as abort.
	 */
	protected Document createDocument(File file) {
		if (file == null || !file.exists()) return createEmptyDocument();
        Document doc = null;
		try {
			doc = EventBundleParser.parse(file, true);
		}
		catch ( SAXException sx ) {
			// The SAX message can be long, so it is shown in a wrapped, read-only, scrolling text
			// area.
			JTextArea area = new JTextArea();
			area.setColumns(6);
			area.setRows(10);
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			area.setText(sx.getMessage());
			area.setEditable(false);
			JScrollPane pane = new JScrollPane(area);
			JOptionPane.showMessageDialog(desktop, pane, "Error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		// The parser returning null without an exception is reported as a configuration or I/O
		// problem.
		if (doc == null) JOptionPane.showMessageDialog(desktop, "Parser configuration or I/O error",
														   			 "Error", JOptionPane.ERROR_MESSAGE);
		return doc;
	}

	protected Document createEmptyDocument() {
		return EventBundleParser.buildDom();
	}


	/**
	 * InternalMessanger
	 *
	 */
	 public void setListener(InternalMessanger listener) {
		m_listener = listener;
	}

	/**
	 * Forwards to the registered listener if there is one; nothing in this class calls it.
	 */
	public void sendMsg(int msg_type, int msg_code, String msg) {
		if (m_listener != null) m_listener.receiveMsg(msg_type, msg_code, msg);
	}

	public void receiveMsg(int msg_type, int msg_code, String msg) {
		// Only type 0 carries commands; type 2 is what this class sends to the bars.
		if (msg_type != 0) return;

		switch (msg_code) {
    		case 0:
    			createFrame();
    			break;
    		case 1:
    			openFrame();
    			break;
    		case 3:
    			// For codes 3 and 10 the text selects the target, and any text other than
    			// "Attribute" or "Event" does nothing.
    			if (msg.equals("Attribute")) {
    				delAttr();
    				break;
    			}
    			if (msg.equals("Event")) delEvent();
    			break;
    		case 4:
    			closeFrame();
    			break;
    		case 6:
    			saveFrame();
    			break;
    		case 7:
    			saveAllFrames();
    			break;
			case 8:
    			goTo();
    			break;
    		case 9:
    			// A frame reports it became changed; only the step from 0 to 1 needs to enable
    			// codes 6 and 7.
    			changedFrames++;
    			if (changedFrames == 1) {
    				menubar.receiveMsg(2, 6, "ENABLE");
    				menubar.receiveMsg(2, 7, "ENABLE");
    				toolbar.receiveMsg(2, 6, "ENABLE");
    				toolbar.receiveMsg(2, 7, "ENABLE");
    			}
    			break;
            case 10:
                if (msg.equals("Attribute")) {
                    addAttr();
                    break;
                }
                if (msg.equals("Event")) addEvent();
                break;
    		case 100:
    			exit(0);
    			break;
    	}
	}

	/**
	 * Unlike createFrame, an opened file starts unchanged and is not counted in changedFrames.
	 */
	protected void openFrame() {
		int returnVal = filechooser.showOpenDialog(desktop);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = filechooser.getSelectedFile();
            try {
                // The chosen file's directory is saved before parsing, so it is kept even if the
                // file then fails to parse; write errors are ignored.
                properties.setProperty(XML_DIRECTORY_PROPERTY, file.getParent());
                FileOutputStream out = new FileOutputStream(PROPERTIES_FILE);
                try {
                    properties.store(out, null);
                }
                finally {
                    out.close();
                }
            }
            catch(IOException iox) {}
			Document doc = createDocument(file);
			if (doc == null) return;

			try {
				LogContent frame = new LogContent(doc, file, this);
				frame.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
				frame.addInternalFrameListener ( new InternalFrameListener() {
					public void internalFrameActivated(InternalFrameEvent e){}
					public void internalFrameDeactivated(InternalFrameEvent e){}
					public void internalFrameClosed(InternalFrameEvent e){}
					public void internalFrameClosing(InternalFrameEvent e){
						closeFrame();
					}
					public void internalFrameOpened(InternalFrameEvent e){}
					public void internalFrameIconified(InternalFrameEvent e) {}
					public void internalFrameDeiconified(InternalFrameEvent e){}
				});

				frame.setVisible(true);
				addFrame(frame);


				try { // go to maximized
					frame.setMaximum(true);
					frame.setSelected(true);
				} catch ( PropertyVetoException e ) {}

				frame.init();
			} catch ( IllegalArgumentException iae ) {
			}
		}
	}

	/**
	 * Acts on the first selected frame in list order; with none selected nothing happens.
	 */
	protected void closeFrame() {
		for (int i = 0; i < frames.size(); i++) {
			LogContent frame = (LogContent)frames.elementAt(i);
			if (frame.isSelected()) {
				// frame.close() runs only when the list entry was removed.
				if (closeFrame(i)) frame.close();
				break;
			}
		}
	}

	/**
	 * Navigation, adding and deleting events skip an iconified selected frame.
	 */
	protected void goTo() {
		LogContent frame = getSelectedFrame();
		if (frame != null && !frame.isIcon()) frame.goTo();
	}

	protected void addAttr() {
		LogContent frame = getSelectedFrame();
		if (frame != null && !frame.isIcon()) frame.addAttr();
	}

	protected void addEvent() {
		LogContent frame = getSelectedFrame();
		if (frame != null && !frame.isIcon()) frame.addEvent();
	}

	protected void delAttr() {
		LogContent frame = getSelectedFrame();
		if (frame != null) {
			String name = JOptionPane.showInputDialog(desktop, "Enter attribute name to delete");
			// Cancel returns null and whitespace-only input is rejected, so frame.delAttr only
			// sees non-blank names.
			if (name == null || name.trim().equals("")) return;
			frame.delAttr(name);
		}
	}

	protected void delEvent() {
		LogContent frame = getSelectedFrame();
		if (frame != null && !frame.isIcon()) {
			String name = JOptionPane.showInputDialog(desktop, "Enter event name to delete");
			if (name == null || name.trim().equals("")) return;
			frame.delEvent(name);
		}
	}

	/**
	 * Returns the first selected frame in list order, or null when none is selected.
	 */
	protected LogContent getSelectedFrame() {
		for (int i = 0; i < frames.size(); i++) {
			LogContent frame = (LogContent)frames.elementAt(i);
			if (frame.isSelected()) return frame;
		}

		return null;
	}

	protected void saveFrame() {
		for (int i = 0; i < frames.size(); i++) {
			LogContent frame = (LogContent)frames.elementAt(i);
			if (frame.isSelected()) {
				saveFrame(frame);
				break;
			}
		}
	}

	/**
	 * Any count left above zero afterwards is reported as an error, which also covers a save
	 * dialog the user cancelled.
	 */
	protected void saveAllFrames() {
		if (frames == null) return;

		for (int i = 0; i < frames.size(); i++) {
			LogContent frame = (LogContent)frames.elementAt(i);
			saveFrame(frame);
		}

		if (changedFrames != 0) JOptionPane.showMessageDialog(desktop, "Error while saving one of the files", "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Unchanged frames return at once; cancelling the dialog or picking a directory returns with
	 * the frame still changed and counted.
	 */
	protected void saveFrame(LogContent frame) {
		if (!frame.changed) return;

		File file = frame.m_file;
		if (file == null) {
			int res = filechooser.showSaveDialog(desktop);
			if (res != JFileChooser.APPROVE_OPTION) return;

			file = filechooser.getSelectedFile();
			if (file == null || file.isDirectory()) return;
		}

		Document doc = frame.m_document;
		// The DTD requires an eid on each event, and the generated bundle takes it as the event's position.
		NodeList events = doc.getElementsByTagName("event");
		// Numbers events by document order, e.g. three events get eid 0, 1, 2, and after deleting
		// the middle one a save renumbers them 0, 1.
		for (int i = 0; i < events.getLength(); i++)
			((Element)events.item(i)).setAttribute("eid", Integer.toString(i));

		try {
			EventBundleParser.writeDom(doc, file);
			// Flag and counter drop only after writeDom returns; every caught error leaves both as
			// they were.
			frame.setChangeStatus(false);
			changedFrames--;
		} catch ( TransformerException te ) {
    		JOptionPane.showMessageDialog(desktop, "Write error occured: " + te.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    	} catch ( IllegalArgumentException iae ) {
    		JOptionPane.showMessageDialog(desktop, "Illegal Agrument: " + iae.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    	} catch ( IOException ioe ) {
    		JOptionPane.showMessageDialog(desktop, "IO error occured: " + ioe.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}

		// Reached after every write attempt; the counter dropped only if the write succeeded.

		if (changedFrames == 0) {
			// Early returns above skip this, so disabling happens only after a write attempt.
			menubar.receiveMsg(2, 6, "DISABLE");
			menubar.receiveMsg(2, 7, "DISABLE");
			toolbar.receiveMsg(2, 6, "DISABLE");
			toolbar.receiveMsg(2, 7, "DISABLE");
		}
	}


	/**
	 * Starts with an empty desktop; documents appear only through menu or toolbar messages.
	 */
	public static void main(String[] args) {
		EventBundleEditor frame = new EventBundleEditor();
		frame.setVisible(true);
	}
}
