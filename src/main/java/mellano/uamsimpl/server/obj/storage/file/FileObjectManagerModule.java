/*
 * Keeps UAMS objects in one properties file. init reads the file name, creates an empty file if
 * that is allowed, and loads the whole file into an in-memory table. Reads go to that table
 * through a DefaultHashSchemaLink. Each put or remove writes the whole file again, so after every
 * successful change the file matches the table.
 */
package mellano.uamsimpl.server.obj.storage.file;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.filter.FileFilterParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Object manager keeping any UAMS object in one file (the primary storage of the module
 * management: system credential, crypto keys). Each object is one entry written by a
 * HashSchemaLink.
 */
public class FileObjectManagerModule extends FileObjectManager {
	public static final String MODULE_NAME = "file.object.manager";
	public static final String PN_FILE_NAME = "file.name";
	public static final String PN_CREATE_MISSING = "file.create.missing";

	public FileObjectManagerModule() {
		super();
		m_name = MODULE_NAME;
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException
	{
		super.init(ctx, props);
		m_parser = new FileFilterParser(m_symTable);
		String fileName = props.getString(PN_FILE_NAME, null);
		if (fileName == null)
			throw new UamsConfigurationException("Not configured: " + PN_FILE_NAME);
		File file = new File(fileName);
		// A missing file is an error unless file.create.missing is true; in that case an empty
		// file is created so the loader below has something to read.
		if (!file.exists()) {
			if (!props.getBoolean(PN_CREATE_MISSING, false))
				throw new UamsOperationException("File " + fileName + " was not found.");
			try {
				file.createNewFile();
			} catch (IOException e) {
				throw new UamsOperationException(UamsException.getNestedMessage(
					"Failed to create file " + fileName, e));
			}
		}
		// The file is read in the constructor, so a read failure makes init fail instead of
		// leaving an empty store.
		m_objects = new HashFileObjectStorage(fileName);
	}

	class HashFileObjectStorage extends FileObjectStorage {
		protected String m_fileName;
		protected HashSchemaLink m_link = new DefaultHashSchemaLink();

		HashFileObjectStorage(String fileName) throws UamsOperationException {
			m_fileName = fileName;
			try (FileInputStream in = new FileInputStream(m_fileName)) {
				load(in);
			} catch (IOException e) {
				throw new UamsOperationException(UamsException.getNestedMessage(
					"Failed to load file " + m_fileName, e));
			}
		}

		/**
		 * The change goes to disk at once: the whole table is stored again, not just this entry.
		 */
		public void putObject(UamsObject obj) throws UamsException {
			m_link.setObject(this, obj);
			writeFile();
		}

		public UamsObject getObject(String name) throws UamsNotFoundException, UamsException {
			return m_link.getObject(this, name);
		}

		void removeObject(String name) throws UamsNotFoundException, UamsException {
			m_link.removeObject(this, name);
			writeFile();
		}

		/**
		 * A max of zero or less means no limit. Names are taken until the link's enumeration ends
		 * or max have been collected. If the link throws, the names gathered so far are returned,
		 * possibly none.
		 */
		Vector getObjectsNames(String filter, long max) {
			Vector res = new Vector();
			if (max <= 0)
				max = Long.MAX_VALUE;
			try {
				for (Enumeration e = m_link.getNames(this, filter); e.hasMoreElements() && res.size() < max;)
					res.add(e.nextElement());
			} catch (UamsException e) {
			}
			return res;
		}

		/**
		 * Checks the raw table key directly, without going through the schema link.
		 */
		boolean containsObject(String name) {
			return containsKey(name);
		}

		/**
		 * Failures are printed as a warning instead of thrown, so callers of save never see a
		 * write error.
		 */
		void save() {
			try {
				writeFile();
			} catch (UamsOperationException e) {
				System.out.println("<< UAMS Warning >> " + e.getMessage());
			}
		}

		private void writeFile() throws UamsOperationException {
			// Opening the output stream truncates the file; store then writes the full table under
			// its header comment.
			try (FileOutputStream out = new FileOutputStream(m_fileName)) {
				store(out, "UAMS Objects Data File");
			} catch (IOException e) {
				throw new UamsOperationException(UamsException.getNestedMessage(
					"Failed to save " + m_fileName, e));
			}
		}

		/**
		 * Properties.load adds entries from the file to the table without clearing it first, so
		 * keys held only in memory stay. Any read error is printed as a warning.
		 */
		void load() {
			try (FileInputStream in = new FileInputStream(m_fileName)) {
				load(in);
			} catch (IOException e) {
				System.out.println("<< UAMS Warning >> File " + m_fileName + " was not found.");
			}
		}
	}
}
