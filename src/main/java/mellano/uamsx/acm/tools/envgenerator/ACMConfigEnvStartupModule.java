package mellano.uamsx.acm.tools.envgenerator;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uamsimpl.shared.startup.UamsStartupCallback;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.w3c.dom.Document;

/**
 * Startup callback that builds ACM objects from an environments XML file in the system home
 * directory. The file is parsed together with a template, the result is passed to
 * ACMObjectGenerator, and progress goes to a log file in the same directory.
 */
public class ACMConfigEnvStartupModule  implements UamsStartupCallback {
	
	/**
	* Property Names Definition
	*/

	public static final String PN_DATA_MANAGER    = "data.manager";
	public static final String PN_OBJECT_FACTORY  = "object.factory";

	public static final String PN_TO_DELETE_FIRST = "delete.first";
	
	public static final String PN_UPDATE_MODE = "update.mode";

	public static final String PN_INPUT_FILE_NAME = "input.file.name";
	
	public static final String DEFAULT_INPUT_FILE_NAME = "input.xml";

	public static final boolean DEFAULT_TO_DELETE_FIRST = true;
	
	public static final boolean DEFAULT_UPDATE_MODE = true;

	/**
	* Member variables
	*/

	protected UamsDataManager m_dataManager;
	protected UamsObjectFactory m_factory;
	protected UamsConfigProperties m_props = null;
	protected Object m_caller = null;

	protected boolean m_deleteFirst = false;
	protected boolean m_updateMode = false;

	private String m_input_file = null;

	/**
	 * Static so ACMObjectGenerator can log through writeLogMessage without a reference to this
	 * module.
	 */
	protected static FileWriter m_logWriter = null;

	protected final String ADMOCS_SYSTEM_HOME_PROPERTY = "mellano.system.home";
	private static final String TEMPLATE_FILE = "envsTemplate.xml";
	
	/**
	 * Class initialization interface
	 *
	 * This method can be used to perform any initialization and validation 
	 * of its own parameters, as well as getting its parameters for later use.
	 * Actual constructing environment takes place in onStartup.
	 *
	 * @param uamsServicesTable Table of Uams services
	 * @param props  Properties table
	 * @exception mellano.uams.UamsOperationException    if operation fails because of an internal problem
	 *
	 */
	public void init(UamsProperties uamsServicesTable, UamsConfigProperties props) throws UamsOperationException {
	
		// Get the UamsDataManager
		m_dataManager = (UamsDataManager)uamsServicesTable.get("UamsDataManager");
		if (m_dataManager == null) {
			throw new UamsConfigurationException("User manager UamsDataManager not found.");
		}

		// Get the object factory
		m_factory = (UamsObjectFactory)uamsServicesTable.get("UamsObjectFactory");
		if (m_factory == null) {
			throw new UamsConfigurationException("Object factory UamsObjectFactory not found.");
		}

		// Both flags default to true, so by default existing objects are removed and recreated.
		m_deleteFirst = props.getBoolean(PN_TO_DELETE_FIRST,DEFAULT_TO_DELETE_FIRST);

		m_updateMode = props.getBoolean(PN_UPDATE_MODE,DEFAULT_UPDATE_MODE);

		m_input_file = props.getString(PN_INPUT_FILE_NAME, DEFAULT_INPUT_FILE_NAME);

	}
	/**
	 * Class termination interface.
	 * This interface is meant to allow a class to perform some cleanup before closing down.
	 */
	public void terminate() throws UamsOperationException {

	}
	
	
	@Override
	public void onStartup(UamsProperties uamsServicesTable,
			              UamsConfigProperties props
	) throws UamsOperationException, UamsSecurityException {

		
		// Called here so the data manager, object factory and flags are set before the generator
		// uses them.
		init( uamsServicesTable, props );

		// Precondition: the mellano.system.home system property must be set, because endsWith is
		// called on its value without a null check.
		String uamsHomeDirectory = System.getProperty(ADMOCS_SYSTEM_HOME_PROPERTY);
		
		// Ensures one trailing slash before file names are appended, e.g. "home" becomes "home/"
		// and the input path becomes "home/input.xml".
		if ( !uamsHomeDirectory.endsWith("/") ) {
			uamsHomeDirectory = uamsHomeDirectory + "/";
		}
		
		String inputFilePath    = uamsHomeDirectory + m_input_file;
		String templateFilePath = uamsHomeDirectory + TEMPLATE_FILE;
		// The current time in milliseconds is part of the name, so each run writes a new
		// output<millis>.xml instead of overwriting the previous one.
		String outputFilePath   = uamsHomeDirectory + "output" + System.currentTimeMillis() + ".xml";

		// FileWriter without append truncates, so the log holds only the latest run.
		File logFile = new File(uamsHomeDirectory + "uams_env_generator.log");

		try {
			m_logWriter = new FileWriter(logFile);
			ACMConfigEnvStartupModule.writeLogMessage("UAMS ACM Object Generator Log File\n-------------------------------------\n");

		} catch ( IOException e ) {
			e.printStackTrace();
		}
		
		
		writeLogMessage("input path: " + inputFilePath + "\n" +
		                "template file: " + templateFilePath);
		EnvXmlParser ep = new EnvXmlParser(inputFilePath , templateFilePath, outputFilePath);

		
		try {
			Document doc = ep.init();
			
			ACMObjectGenerator objGenerator = new ACMObjectGenerator();
			// m_caller is never assigned in this class, so the data manager is always called with
			// a null caller.
			objGenerator.init(m_dataManager,m_caller, null, m_deleteFirst);

			objGenerator.setUpdateMode(m_updateMode);
			objGenerator.generateObjects(doc);

		}
		catch ( Exception e ) {
			e.printStackTrace();
			System.out.println("Environment construction failed");
			return;
		}
		finally {
			try {
				if ( m_logWriter != null ) {
					m_logWriter.close();
				}
			}
			catch ( IOException e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing until onStartup has opened the log, and adds a newline after every message.
	 */
	public static void writeLogMessage(String message) {

		if ( m_logWriter == null ) {
			return;
		}
		
		try {
			m_logWriter.write(message + "\n");

		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}


	public static void main(String[] args)
		throws UamsSecurityException, UamsNotFoundException {
		UamsDataManager dataManager = (UamsDataManager)UamsSystem.getService(null, "UamsDataManager");
	}
	
}
