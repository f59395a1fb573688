package mellano.uamsimpl.shared.startup;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 Application/transport startup module.
 This is the one of the most basic methods to handle startup
 handshake activities between the transport layer, like
 applet, sevlet, or EJB, and the application layer, in this
 case the UAMS API.
 <br>
 <br>This method uses a number of specified call backs that are
 activates (called) by the transport during the module's
 activation/start-up sequence.
 <br><br> Once the handshake is performed properly any other services
 or other activities can be loaded and activated.
 <br>
 <br>The module supports the following properties:
 <ul>
   <li><b>startup.callbacks</b> =
     String[]  - a list of class names that implement 
     UamsStartupCallback
     and are used as a backward 
     reference to the UAMS API.
     Each callback is presented with 
     a table which maps string names
     to UAMS servies.
     Such services can be used to
     lookup other services or to 
     obtain services to the standard
	 application data.
     During the activation 
     of this module this list of call backs
     is referenced.
   </li>
   <li><b>uams.services</b> =
     String[] - A list of String denoting
     UAMS services that together with their
     registered service names are inserted
     in the table passed as the parameter
     to the UamsStartupCallback's method
     onStartup()
     during the activation of this module.
     <br>
     Each entry in the list must be in the 
     following format:
     <br><br> <i>service_ref</i> '<b>:</b>' 
	           <i>service_name</i>
	 <br><br> where the <i>service_name</i> 
	 is a name 
	 of a property that stores the name 
	 of an effective service
	 so that it can be looked up.
	 <br><br> Setting entries in this list
	 is very important.
	 Its usage is two fold:
	 <ol>
	   <li>This is the only way to minimize 
	       code writing privileges to
	       security-sensitive sections in the
	       run-time.</li>
	   <li>Allows plug-in services for which
	       no classes and/or properties are
	       known in advance.</li>
	 </ol>
   </li>
 </ul>
 <br><br>Here is an example of how the properties may look like:
 <pre>
     &nbsp;&nbsp; <i>group</i>.root = xml_root.Simple
     &nbsp;&nbsp; <i>group</i>.startup.callbacks=sys.pop3.RelayTask
     ...
     &nbsp;&nbsp; <i>group</i>.uams.services=data:pop.DataSource
     &nbsp;&nbsp; <i>group</i>.pop.DataSource=example.data.SampleDataSource
 </pre>
 <br>Note the difference between <b>uams.services</b> - uams.* and
 the other properties like <b>pop.DataSource</b> or any other
 property pointing to services.
 <br> If the string under uams.* is invalid, the module's
 initialization will fail, but if the string under other property
 names is invalid, the call for lookup will fail at runtime,
 maybe even much later once the module is loaded, when any
 action requires the lookup of such service.
 */
public class UamsStartupModule extends UamsAbstractModule 
{
	/**
	 Property key for call-back list property:
	 This string holds the value of the property key
	 under which the list of callbacks classes
	 (anything that implements UamsStartpupCallback)
	 should be stored.
	 <br><br> The list of callbacks is a list of strings.
	 Each string is a reference to a custom made class
	 that implements the call back interface UamsStartupCallback.
	 Each callback #onStratup is called at the time this
	 class is activated.
	 <br>
	 <br>This structure is very useful for providing access
	 to the internal utilities of the UAMS API without
	 requiring giving up access to the internal structure
	 of the API.
	 */
    public static final String PN_STARTUP_CALLBACKS = "startup.callbacks";

	/**
	 Property key for other services list property key.
	 This string holds the value of the property key
	 under which the list of other UAMS services (for
	 which the instance names are not file-name-tied)
	 are being held.
	 <br>
	 <br>These services are up to the discression of the
	 creation and the configuration person to 
	 set the names.
	 <br>
	 <br> Each string in that list is built from two
	 sub strings;
	 <ol>
	   <li>unique reference in the table.</li>
	   <li>properties key name that points to the actual
	       service UAMS service name that can be found
	       in this list of services.</li>
	 </ol>
	 Those two substrings are separated with a colon (":")
	 */
    public static final String PN_UAMS_SERVICES = "uams.services";

	/**
	 * This separates the two parts of each uams.services entry.
	 */
	public static final String DELIMITER = ":";

    private UamsProperties uamsServicesTable = null;
	private String[] callbackClasses;
	private UamsConfigProperties props;
    

	/** Module descriptor - this module provides none. */
	public UamsModuleDescriptor introduce()
	{
        return null;
    }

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
        // The table is rebuilt on every init and handed to every callback during activate.
        uamsServicesTable = new UamsProperties();
		String[] uamsServices = props.getStringArray(PN_UAMS_SERVICES, null);
		// The properties are kept so activate can pass the same ones to each callback.
		this.props = props;
		int i=0;
		while (uamsServices!=null && i<uamsServices.length)
		{
			try
			{
				// The entry "data:pop.DataSource" looks up service "data" and stores it under the
				// key "pop.DataSource". Parts after the second are ignored.
				StringTokenizer st = new StringTokenizer(uamsServices[i], DELIMITER);
				String uamsServiceId=st.nextToken().trim();
				// An entry with no second part makes nextToken throw NoSuchElementException, which
				// is turned into a configuration error below.
				String uamsServiceName=st.nextToken().trim();
				UamsService us = ctx.lookup(uamsServiceId);
				if (us==null)
				{
					throw new UamsConfigurationException("UamsService "+uamsServiceName+" was not found in configuration");
				}
				uamsServicesTable.put(uamsServiceName,us);
				// The index advances only after a successful put, so init ends at the first bad
				// entry.
				i++;
			}
			catch (NoSuchElementException nsee)
			{
				throw new UamsConfigurationException("startup.callbacks was not configured properly " + nsee.getMessage());
			}
		}
		// The callback list is only read here. The classes are loaded and called in activate.
		callbackClasses = props.getStringArray(PN_STARTUP_CALLBACKS, null);
    }

	/**
	 Lifecycle method.
	 This method is called when the module is terminated.
	 */
	public void terminate() throws UamsOperationException
	{
        uamsServicesTable = null;
		props = null;
	}

	/**
	Lifecycle method.
	This method can enable all referenced services to be
	available and activate the running process.
	
	@throws UamsOperationException if some error occurs.
	*/
	public void activate() throws UamsOperationException 
	{
		// The base activation runs before any callback. Callbacks then run in list order, and the
		// first one that fails stops the rest.
		super.activate();

		if (callbackClasses==null) return;
			// no callbacks expected
			
		for (int i=0; i<callbackClasses.length; i++)
		{
			handleCallback(callbackClasses[i], uamsServicesTable, props);
		}
	}

    /** Exposed service - this module has no services */
    public UamsService getService() 
	{
        return null;
    }

	private void handleCallback(String callbackClass, UamsProperties uamsServicesTable, UamsConfigProperties props)
		throws UamsOperationException
	{
		Class cls;
		try
		{
			// Each class is loaded by name and needs an accessible no-argument constructor. A
			// class that does not implement UamsStartupCallback fails the cast and is reported
			// through the generic catch.
			cls = Class.forName(callbackClass);
			UamsStartupCallback callback = (UamsStartupCallback)cls.newInstance();
			callback.onStartup(uamsServicesTable, props);
		}
		catch (UamsSecurityException e)
	    {
	    	// Security failures are reported as operation failures that name the callback class.
	    	throw new UamsOperationException("Startup Callback "+callbackClass+" performed an Illegal action: " + e.getMessage());
	    }
		catch (UamsOperationException e)
		{
			// The exception is rethrown as is, so its code and message are not rewrapped by the
			// generic handler below.
			throw e;
		}
		catch (Exception e)
		{
			throw new UamsOperationException("Failed because Starup Callback "+callbackClass+" with exception: " + UamsException.getNestedMessage(e));
		}
	}
}
