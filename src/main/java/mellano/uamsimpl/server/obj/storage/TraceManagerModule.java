/*
 * Wraps the delegate object manager service so each call prints a trace line to standard output
 * before it is forwarded. When "trace" is true, which is the default, createService returns a
 * TraceManager; otherwise the superclass's delegateManager is exposed unchanged. A failing call
 * prints the exception message and stack trace, then rethrows the same exception. With
 * "multi.trace" on, getObjects and getNames read the whole result enumeration, print each element,
 * and hand the caller a fresh enumeration over the collected elements.
 */
package mellano.uamsimpl.server.obj.storage;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.UamsVectorEnumeration;

import java.util.Vector;

public class TraceManagerModule extends DelegationObjectManagerModule {
	public final static String TRACE_HEADER = ">>>UAMS>>> ";
	
	//property names
	protected final static String PN_TRACE = "trace";
	protected final static String PN_MULTI_TRACE = "multi.trace";
	
	//config members
	protected boolean toTrace;
	protected boolean toMultiTrace;
	
	/**
	 * createService reads toTrace, so both flags are assigned before super.init runs. By default
	 * plain tracing is on and per-element tracing is off.
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		toTrace = props.getBoolean(PN_TRACE, true);
		toMultiTrace = props.getBoolean(PN_MULTI_TRACE, false);
		super.init(ctx, props);
	}
	
    /**
     * With tracing off no wrapper is created, so calls reach the delegate service directly and
     * print nothing.
     */
    protected UamsService createService() {
    	if (toTrace)
    		return new TraceManager();
    	else
    		return delegateManager;
    }
    
    protected class TraceManager extends DelegationManagerService {
    	/**
    	 * Printed as the class part of every trace line. It is a protected instance field, so a
    	 * subclass can print a different label.
    	 */
    	protected String ManagerLabel = "TraceManager";
    	
        public void addObject(Object session, UamsObject object) throws UamsException {
        	TRACE(ManagerLabel,"addObject",object);
            try {
            	super.addObject(session, object);
            } catch (UamsException e) {
            	// The message is traced, the stack trace printed and the same exception rethrown,
            	// so callers still see the delegate's failure unchanged.
            	TRACE(ManagerLabel,"Exception", e.getMessage());
            	e.printStackTrace(); 
            	throw e;
            }
        }

        public void removeObject(Object session, String name) throws UamsException {
        	TRACE(ManagerLabel,"removeObject",name);
            try {
            	super.removeObject(session, name);
            } catch (UamsException e) {
            	TRACE(ManagerLabel,"Exception", e.getMessage());
            	e.printStackTrace();
            	throw e;
            }
        }

        public UamsObject getObject(Object session,String name) throws UamsException {
        	TRACE(ManagerLabel,"getObject",name);
            UamsObject obj = null;
            try {
            	obj = super.getObject(session, name);
            } catch (UamsException e) {
            	TRACE(ManagerLabel,"Exception", e.getMessage());
            	e.printStackTrace();
            	throw e;
           	}
            // Only a successful lookup reaches this trace. A null result prints as "null" through
            // String.valueOf in TRACE.
            TRACE(ManagerLabel,"getObject","Return :\n"+obj);
            return obj;
        }

        public void setObject(Object session, UamsObject user) throws UamsException {
        	TRACE(ManagerLabel,"setObject",user);
            try {
            	super.setObject(session, user);
            } catch (UamsException e) {
            	TRACE(ManagerLabel,"Exception", e.getMessage());
            	e.printStackTrace();
            	throw e;
            }
        }

        public UamsEnumeration getObjects(Object session, String filter, long max)
                throws UamsException {
        	TRACE(ManagerLabel,"getObjects","Filter : "+filter+"\tMax : "+max);
            UamsEnumeration objects = null;
            try {
            	objects = super.getObjects(session, filter, max);
            } catch (UamsException e) {
            	TRACE(ManagerLabel,"Exception", e.getMessage());
            	e.printStackTrace();
            	throw e;
            }
            // Tracing each element uses up the delegate's enumeration. The elements are therefore
            // collected into a Vector as they are printed, numbered from 0 by i.
            if (toMultiTrace) {
            	Vector vec = new Vector();
            	Object obj;
            	int i = 0;
            	while (objects.hasMore()) { 
	            	obj = objects.next();
	            	vec.add(obj);
	            	TRACE(ManagerLabel,"getObjects","\tObject "+(i++)+" : \n"+obj);
            	}
            	// The caller gets a new enumeration over the same elements in the same order.
            	// Returning the drained original would give the caller nothing to read.
            	objects = new UamsVectorEnumeration(vec);
            }
            return objects;
        }

        public UamsEnumeration getNames(Object session, String filter, long max)
                throws UamsNotActiveException, UamsException {
        	TRACE(ManagerLabel,"getNames","Filter : "+filter+"\tMax : "+max);
            UamsEnumeration names = null;
            try {
            	names = super.getNames(session, filter, max);
            } catch (UamsException e) {
            	TRACE(ManagerLabel,"Exception", e.getMessage());
            	e.printStackTrace();
            	throw e;
            }
            // Works like the element loop in getObjects: names are printed with indexes 0, 1, 2
            // and so on, and the consumed enumeration is replaced.
            if (toMultiTrace) {
            	Vector vec = new Vector();
            	Object obj;
            	int i = 0;
            	while (names.hasMore()) { 
	            	obj = names.next();
	            	vec.add(obj);
	            	TRACE(ManagerLabel,"getNames","\tName "+(i++)+" : "+obj);
            	}
            	names = new UamsVectorEnumeration(vec);
            }
            return names;
        }
        
        /**
         * Builds one line from TRACE_HEADER, m_name in braces, the label, the method name and the
         * value. For example, with label "TraceManager", method "getObject" and value "joe", the
         * line ends in "TraceManager.getObject()", a tab, then "joe".
         */
        protected void TRACE(String className,String method, Object obj) {
			System.out.println(TRACE_HEADER+"{"+m_name+"}:"+className+"."+method+"()\t"+String.valueOf(obj));
		}
    }
}
