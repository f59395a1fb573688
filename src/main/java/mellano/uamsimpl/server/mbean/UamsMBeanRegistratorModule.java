package mellano.uamsimpl.server.mbean;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * <p> Module that registers the configured classes as JMX MBeans
 * at the platform MBean server.
 * </p>
 */
public class UamsMBeanRegistratorModule extends UamsAbstractModule {
	
	public final static String PN_MBEAN_LIST = "mbean.list";
	
	private MBeanServer mbs = null;
	
	protected String[] m_mbeanList = null;
	
	private final List<ObjectName> m_registeredNames = new ArrayList<ObjectName>();
	

	@Override
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) 
			throws UamsOperationException {
		super.init(ctx, props);
		
		m_mbeanList = props.getStringArray(PN_MBEAN_LIST, null);
		
		// Without a configured list nothing is registered, and this is not an error.
		if (m_mbeanList != null) {
			registerMBean();
		}
		
	}

	@Override
	public UamsService getService() {
		// Each call returns a new instance with no methods.
		return new MyDummyService();
	}

	@Override
	public void terminate() throws UamsOperationException {
		if (mbs != null) {
			for (ObjectName registered : m_registeredNames) {
				try {
					mbs.unregisterMBean(registered);
				} catch (Exception e) {
					// Already gone from the server; carry on with the next one.
				}
			}
		}
		m_registeredNames.clear();
		super.terminate();
	}
	
	protected void registerMBean() {
		/* 
		 * Get the Platform MBean Server 
		 */
 		mbs = ManagementFactory.getPlatformMBeanServer();
        /*
         * Construct the ObjectName for the MBean we will register
         */
        ObjectName mBeanName = null;
		
        for (int i =0; i <m_mbeanList.length; i++) {
        	String name = null;        
			// A failure in one entry is logged and the loop carries on with the next class.
			try {
				// Create an instance of the class named in the list
				Object mbean = Class.forName(m_mbeanList[i]).newInstance();
				name = mbean.getClass().getSimpleName();
				// Domain and key both use the simple class name, e.g. "Foo:name=Foo". Two classes
				// with the same simple name therefore collide, and the second registration fails
				// into the catch below.
				mBeanName = new ObjectName(name + ":name=" + name);
				
				/*
				 * Register the MBean
				 */
				mbs.registerMBean(mbean, mBeanName);
				m_registeredNames.add(mBeanName);
			} catch (Exception e) {
				// name is still null here if loading or instantiating the class failed.
				String params[] = {name};
				UamsException ue = new UamsException(900025, params, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TOOLS, ue);
			}
        }
       
       
	}
	
	protected class MyDummyService implements UamsService {
	}

}
