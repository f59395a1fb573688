package mellano.uamsimpl.shared.startup;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.log.UamsLogService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Vector;

/**
 Unlike the super class of this UamsPrimaryStartupModule,
 this module expects a log service to be configured with
 following property key:
 <br><br> &nbsp;<b>debug.logger=...</b>
 <br><br> which points to a UamsLogService.
 <br>
 <br>On activation this module sets that UamsLogService as the
 debug log and logs the buffered initiation messages to it.
 */
public class UamsPrimaryStartupModule extends UamsStartupModule 
{
	/**
	 Property name for finding the name of the debug
	 UamsLogService.
	 <br><br> This property name is looked up in the classes
	 initialization parameters.
	 */
	public static final String PN_DEBUG_LOGGER = "debug.logger";

	private UamsLogService debug_logger = null;

	/** 
	 A buffer where all log messages are placed until the debug logger
	 is initiated and then the messages are consumed/cleared.
	 */
	public static Vector<UamsLogInitData> UamsInitiationMessages = null;  
	 
	/**
	   Lifecycle method.
	   This method is called when the module is initialized.
	   At this level all classes can lookup and cache objects
	   	and lists.
	   	@param ctx context that can be queried for UAMS services.
	   	@param props list of configuration properties.
	   	@throws UamsOperationException if some error occurs.
	   */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException 
	{
		// The debug logger is resolved before super.init, so a missing logger fails startup before
		// uams.services is read.
		String name = props.getString(PN_DEBUG_LOGGER, null);
		if (name==null) {
			throw new UamsConfigurationException("Service debug.logger was not configured.");
		}
		debug_logger = (UamsLogService)ctx.lookup(name);
		if (debug_logger==null) {
			throw new UamsConfigurationException("Service "+name+" was not found.");
		}

		super.init(ctx, props);
	}

	/**
	 Lifecycle method.
	 This method is called when the module is terminated.
	 */
	public void terminate() throws UamsOperationException
	{
		debug_logger = null;
		super.terminate();
	}

	/**
	   Lifecycle method.
	   This method can enable all referenced services to be
	   available and activate the running process.
	   
	   @throws UamsOperationException if some error occurs.
	 */
	public void activate() throws UamsOperationException 
	{
		// The logger is set before replaying, so buffered messages reach it in the order they were
		// buffered.
		DebugLog.setDebugLogService(debug_logger);
		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_STARTUP, "Debug Log initiated");
		if (UamsInitiationMessages!=null)
		{
			for (int i=0; i < UamsInitiationMessages.size(); i++)
			{
				UamsLogInitData tmpData= UamsInitiationMessages.get(i);
				int severity = tmpData.getSeverity();
				int facility = tmpData.getFacility();
				String message = tmpData.getMessage();
				DebugLog.log(severity, facility, message);
			}
			// The buffer is cleared before super.activate runs the startup callbacks. Messages
			// buffered from then on go to a new buffer that this activation does not replay.
			UamsInitiationMessages = null;
		}			
		super.activate();
	}

	public static void logInitMessages(String message)
	{
		// This uses the same severity and facility as the "Debug Log initiated" entry.
		logInitMessages(message , 8);
	}
	
	public static void logInitMessages(String message, int severity)
	{
		extendedLogInitMessages(message, 32768, severity);
	}
	
	public static void extendedLogInitMessages(String message, int facility, int severity)
	{
		// The buffer is created on first use and is null again after activate replays it.
		if (UamsInitiationMessages == null)
			UamsInitiationMessages = new Vector<UamsLogInitData>();
		UamsLogInitData logData = new UamsLogInitData(message, facility, severity);
		UamsInitiationMessages.add(logData);	
	}
}
