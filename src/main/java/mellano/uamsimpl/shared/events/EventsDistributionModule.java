package mellano.uamsimpl.shared.events;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.events.UamsEventListener;
import mellano.uams.events.UamsEventMessage;
import mellano.uams.events.UamsEventService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamscore.io.UamsObjectInputStream;
import mellano.uamscore.io.UamsObjectOutputStream;
import mellano.uamsimpl.shared.service.UamsSystemPropertiesReader;
import mellano.uamsimpl.shared.utils.UamsInitializable;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsimpl.shared.utils.io.CheckedObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 *  The notification service implementation
 *
 */
public class EventsDistributionModule extends UamsAbstractModule {

	
	////////////////////////////////////////////////////////////////////////////
	// Module configuration " property names and defaults
	////////////////////////////////////////////////////////////////////////////
	/** The name of the configuration property for notification domain setup
	 */
	public static final String PN_DOMAIN_NAME = "event.domain";
	
	/** The name of the configuration property for notification port number setup
	 */
	public static final String PN_PORT_NAME = "event.port";
	
	/** The name of the configuration property for notification IP setup
	 */
	public static final String PN_IP_NAME = "event.ip";
	
	/** The name of the configuration property for class of Group Comm implementation to use
	 */
	public static final String PN_TRANSPORT_CLASS = "event.transport.class";
	
	/** The name of the configuration property to define number of threads used by event listener
	 */
	public static final String PN_LISTENER_THREADS = "listener.threads.number";
	
	/** The UAMS serialization will be used in fired events
	 */
	public static final String PN_UAMS_SERIALIZATION = "uams.serialization";
	public static final boolean DEFAULT_UAMS_SERIALIZATION = false;

	/** Disable the notification service
	 */
	public static final String PN_DISABLE_NOTIFICATION_SERVICE = "notification.service.disabled";
	public static final boolean DEFAULT_DISABLE_NOTIFICATION_SERVICE = false;

	////////////////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////////////////////////
	/** The delimeter of topics as pretended by UAMS event servide
	 */
	public static final String TOPICS_DELIMITER = ".";
	
	/** One topic name simbol that matches to any substring in topic name
	 */
	public static final String ALL_WIDE_CHAR = "*";
	
	/** The extension that turns listener to all supersets of it's topic
	 */
	public static final String ALL_EXTENSION = TOPICS_DELIMITER + ALL_WIDE_CHAR;
	
	/**
	 * Default number of communicator listening threads
	 */
	protected static final int DEFAULT_LISTENING_THREADS = 1;
	
	
	////////////////////////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////////////////////////
	/** The current domain name cached on activation
	 */
	protected String domainName = null;
	
	/** Group communicator used by this module
	 */
	protected GroupCommunicator communicator = null;
	
	/** Number of threads that are listening events in the group
	 */
	protected int listenerThreads = -1;
	
	/** The UAMS Context instance for passing, wrapping & registering new UAMS services
	 */
	protected UamsModuleManagmentContext moduleCtx = null;
	
	/** The se of module properties as received in initialize call
	 */
	protected UamsConfigProperties moduleProps = null;
	
	/** The topic entries indexed by their full dotted name
	 */
	protected SortedMap topics = new TreeMap();
	
	/** The root of the topics tree
	 */
	protected TopicEntry domainNameTopic = new TopicEntry("root",null);
	
	protected boolean uamsSerialize = false;
	
	protected boolean disableNotification = false;
	
	
	/////////////////////////////////////////////////////////////////////////////
	// module lifecycle methods
	/////////////////////////////////////////////////////////////////////////////
	
	/**
	 *	Initializes a module.
	 * Reads the module configuration properties and initializes the
	 *  base module.
	 *
	 * @param ctx is module context used to lookup objects if required 
	 * 				(like name server for example)
	 * @param props  is module configuration properties
	 * @exception UamsOperationException  is thrown if module cannot be properly initialized
	 */
	public void init(UamsModuleManagmentContext ctx, 
								UamsConfigProperties props)
		throws UamsOperationException {
		
		this.moduleCtx = ctx;
		this.moduleProps = props;
		this.listenerThreads = props.getInt(PN_LISTENER_THREADS, DEFAULT_LISTENING_THREADS);
		this.uamsSerialize = props.getBoolean(PN_UAMS_SERIALIZATION, DEFAULT_UAMS_SERIALIZATION);
		this.disableNotification = props.getBoolean(PN_DISABLE_NOTIFICATION_SERVICE, DEFAULT_DISABLE_NOTIFICATION_SERVICE);

		super.init(ctx, props);
	}
	

	/**
	 *	Activates a module.
	 *
	 * Creates the group communicator, joins the group and
	 * starts listening to it.
	 *
	 * @exception UamsOperationException  is thrown if module cannot be properly started
	 */
	public void activate() throws UamsOperationException {
		
		if (this.disableNotification) {
			super.activate();
			return;
		}
		
		
		//get the configuration property identifying the group communication settings
		String groupPropsName = moduleProps.getString(
				"group.comm.props", null);
		if(groupPropsName == null) {
			UamsConfigurationException e = new UamsConfigurationException(
					1000009,
					new String [] {"group.comm.props"});
			
			//TODO: remove the stack trace
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_NOTIFICATION_SERVICE, e);
			
			throw e;
		}
		
		//get group communication settings
		UamsSystemPropertiesReader groupConfPropsConf = 
			(UamsSystemPropertiesReader)moduleCtx.lookup(groupPropsName);
		if(groupConfPropsConf == null) {
			UamsOperationException e = new UamsOperationException(
					1000011,
					new String [] {groupPropsName});
			//TODO: remove the stack trace
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_NOTIFICATION_SERVICE, e);
			throw e;
		}
		
		//get the group communicator implementation class
		String commClassName = groupConfPropsConf.getString(
				null, PN_TRANSPORT_CLASS, null);
		if(commClassName == null) {
			UamsConfigurationException e = new UamsConfigurationException(
					1000009,
					new String [] {PN_TRANSPORT_CLASS});
			//TODO: remove the stack trace
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_NOTIFICATION_SERVICE, e);
			throw e;				
		}
		//instantiate the group communicator implementation
		try {
			Class commClass = Class.forName(commClassName);
			communicator = (GroupCommunicator)commClass.newInstance();
		} catch (Exception ex) {
			UamsOperationException e = new UamsOperationException(
					1000010,
					new String [] {commClassName},
					ex);
			//TODO: remove the stack trace
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_NOTIFICATION_SERVICE, e);
			throw e;				
		}
		
		//get the domain name property
		domainName = groupConfPropsConf.getString(
				null, PN_DOMAIN_NAME, null);
		if(domainName == null) {
			UamsConfigurationException e = new UamsConfigurationException(
					1000009,
					new String []{PN_DOMAIN_NAME});
			//TODO: remove the stack trace
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_NOTIFICATION_SERVICE, e);
			throw e;				
		}
		
		// Check the IP
		if(groupConfPropsConf.getString(
				null, PN_IP_NAME, null) == null) {
			UamsConfigurationException e = new UamsConfigurationException(
					1000009,
					new String []{PN_IP_NAME});
			//TODO: remove the stack trace
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_NOTIFICATION_SERVICE, e);
			throw e;
		}
		checkMulticastAddress(groupConfPropsConf.getString(null, PN_IP_NAME, null));

		// Check the Port
		if(groupConfPropsConf.getString(
				null, PN_PORT_NAME, null) == null) {
			UamsConfigurationException e = new UamsConfigurationException(
					1000009,
					new String []{PN_PORT_NAME});
			//TODO: remove the stack trace
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_NOTIFICATION_SERVICE, e);
			throw e;
		}
		checkMulticastPort(groupConfPropsConf.getString(null, PN_PORT_NAME, null));

		
			
		//prepare the group communication
		
		//if group communication is instance of UamsInitializable...initialize it
		if(communicator instanceof UamsInitializable) {
			((UamsInitializable)communicator).init(moduleCtx, moduleProps);
		}
		
		//join the group
		communicator.joinGroup(domainName);
				
		//preactivate module
		super.activate(); //this will activate the service
		
		//start listening to group
		startListening();
	}
	

	
	/**
	 * Deactivates a module. Leaves the group joined on activation
	 * and deactivates the base module.
	 * 
	 * @exception UamsOperationException  is thrown if module cannot be properly stopped
	 */	
	public void deactivate() throws UamsOperationException {
		
		if (this.disableNotification) {
			super.deactivate();
			return;
		}
		
		//leave the group
		communicator.leaveGroup(domainName);
				
		super.deactivate();
	}

	
	/**
	 * Terminates a module. Terminates the base module and shuts down
	 * the group communicator.
	 * 
	 * @exception UamsOperationException  is thrown if module cannot be properly terminated.
	 */
	public void terminate() throws UamsOperationException {
		super.terminate();
		if (!this.disableNotification) {
			communicator.shutdown();
		}
	}

	
	/////////////////////////////////////////////////////////////////////////////
	// service producing methods
	/////////////////////////////////////////////////////////////////////////////
	
	/**
	 * 	Creates the service exposed by this module: a stub if the
	 * notification service is disabled, the distributing service otherwise.
	 */
	protected UamsService createService() throws UamsOperationException {
		if (this.disableNotification) {
			return new TraceEventStubDistService();
		}
		return new TraceEventDistService();
	}

		
	/////////////////////////////////////////////////////////////////////////////
	// Event distributiuon mechanism
	/////////////////////////////////////////////////////////////////////////////

	/*
	* Starts the listening threads for for events handling
	*/
	protected void startListening() throws UamsOperationException {
		
		//start threads listening
		Thread myThread=null;
		int counter = 0;
		while(counter++ < listenerThreads) {
			myThread=new Thread(newRunner());
			myThread.setDaemon(true);
			myThread.start();
		}
	}
	
	/**
	 * The method creates new instances of the listener thread to listen the
	 * group
	 */
	protected Runnable newRunner() {
		return new Runnable() {
			public void run() {
				
				while(isActive()) {
					byte[] message = null;
					
					//Ensure only one thread is in group communicator's receieve section
					synchronized (communicator) {
						try {
							message = communicator.receiveMsg();		
						} catch (UamsException u) {
							DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE,
									"Ignored UAMS error: " +u.getMessage());
		
						} catch (Throwable th) {
							//TODO: remove the stack trace
							DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_NOTIFICATION_SERVICE, th);
						}
					}
					
					try {
						//nothing received
						if (message == null)
							continue;
						
						//deserialize message
						UamsEventMessage msg = bytesToMessage(message);
						
						//fire the event
						deliverEvent(msg);
					} catch (UamsException u) {
						DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE,
								"Ignored UAMS error: " +u.getMessage());
	
					} catch (Throwable th) {
						//TODO: remove the stack trace
						DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_NOTIFICATION_SERVICE, th);
					}
					
				}
				
			}
		};
	}
	
	/**
	 * The method converts <code>UamsEventMessge</code> to the byte array for sending
	 * @param event - the Uams event to serialize
	 * @return the byte array - serialized message
	 * 
	 * @exception In case of any serialization error
	 */
	protected byte[] messageToBytes(UamsEventMessage event) throws Exception {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		//use UAMS serialization
		if (uamsSerialize) {
			//create serializing stream
			UamsObjectOutputStream uoos = new  UamsObjectOutputStream(baos);
			uoos.writeObject(event);
			
			uoos.flush();
		} else {
			
			//create serializing stream
			ObjectOutputStream oos = new  ObjectOutputStream(baos);
			oos.writeObject(event);
			
			oos.flush();
		}
				
		return baos.toByteArray();
	}
	
	/**
	 * The method converts its byte array to <code>UamsEventMessge</code> 
	 * @param an array of bytes to deserialize
	 * @return the deserialized message
	 * 
	 * @exception In case of any serialization error
	 */
	protected UamsEventMessage bytesToMessage(byte[] bytes) throws Exception {
		
		//prepare store object
		UamsEventMessage message = null;
		
		//prepare deserialization stream
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		
		//use UAMS serialization
		if (uamsSerialize) {
			//deserialize
			UamsObjectInputStream uois = new UamsObjectInputStream(bais);
			message = (UamsEventMessage)uois.readObject();
		
		} else {
		
			//prepare deserialization stream
			ObjectInputStream ois = new CheckedObjectInputStream(bais);
		
			//deserialize
			message = (UamsEventMessage)ois.readObject();
		}
		
		return message;
	}

	/**
	 * The method create listener access check
	 * @param session - the current UAMS session speicifaction
	 * @param topicid - requested topic to listen
	 * 
	 * @exception UamsSecurityException in case access denied
	 */
	protected void checkListenerAccessibility(Object session, String topicid) throws UamsSecurityException {
	}

	/**
	 * The method create eent fire access check
	 * @param session - the current UAMS session speicifaction
	 * @param topicid - requested topic to listen
	 * 
	 * @exception UamsSecurityException in case access denied
	 */
	protected void checkEventAccessibility(Object session, String topicid) throws UamsSecurityException {
	}
	
	/**
	 * The method to retrieve the requested topic entry (vertex) from the topics tree
	 * @param topicID - the request string of topic name (string with dots)
	 * @param addNonExistent - if true non-existent tree verteces will be added, false - otherwise
	 * 
	 * @return <code>TopicEntry</code> if exists
	 */
	protected TopicEntry getEntry(String topicID, boolean addNonExistent) {
		
		if (ALL_WIDE_CHAR.equals(topicID)) // the root topic
			return domainNameTopic;
		
		
		StringTokenizer st = new StringTokenizer(topicID,TOPICS_DELIMITER);
		
		StringBuffer sb = new StringBuffer();
		
		TopicEntry entry = domainNameTopic;
		
		while(st.hasMoreTokens()) {
			String topic = st.nextToken();
			
			if (ALL_WIDE_CHAR.equals(topic)) // the last element
				break;
			
			if (sb.length() > 0)
				sb.append(TOPICS_DELIMITER);
			
			sb.append(topic);
			
			TopicEntry newEntry = (TopicEntry)entry.children.get(topic); 
			if (newEntry == null) {
				if (!addNonExistent)
					return null;
				
				newEntry = new TopicEntry(topic,entry);
				entry.children.put(topic, newEntry);
				topics.put(sb.toString(), newEntry);
			}
			
			entry = newEntry;
		}
		
		return entry;
	}
	
	/**
	 * The method finds matching topics and deliver the event
	 * @param event - event to deliver
	 */
	protected void deliverEvent(UamsEventMessage event) {
		boolean isWideTopic = false;
		
		String topicName = event.getTopic();
		if (topicName.endsWith(ALL_EXTENSION)) {
			topicName = topicName.substring(0, topicName.length() - ALL_EXTENSION.length());
			isWideTopic = true;
		}
		
		List targets = new ArrayList();
		synchronized (topics) {
			TopicEntry topicEntry = (TopicEntry)topics.get(topicName);
			if (topicEntry == null)
				topicEntry = getEntry(topicName,true);
			
			if (isWideTopic) {
				String genTopicNamePrefix = topicName + TOPICS_DELIMITER; 
				Map tail = topics.tailMap(genTopicNamePrefix);
				Set entriesSet = tail.entrySet();
				Iterator entries = entriesSet.iterator();
				
				while(entries.hasNext()) {
					Map.Entry entry = (Map.Entry)entries.next();
					
					String currTopicName = (String)entry.getKey();
					if (!currTopicName.startsWith(genTopicNamePrefix))
						break;
					
					TopicEntry currTopicEntry = (TopicEntry)entry.getValue();
					targets.add(currTopicEntry);
				}
			}
			
			while(topicEntry != null) {
				targets.add(topicEntry);
				topicEntry = topicEntry.parent;
			}
		}
		
		Iterator targetsIt = targets.iterator();
		while(targetsIt.hasNext()) {
			applyOnTopic((TopicEntry)targetsIt.next(),event);
		}
	}
	
	/**
	 * The method calls all listeners in the topic to event
	 * @param topic - the topic to look for local listeners
	 * @param event - the actual event to deliver
	 */
	protected void applyOnTopic(TopicEntry topic, UamsEventMessage event) {
	
		//if no listeners
		if (topic.listeners == null) 
			return;
		
		List snapshot = null;
		synchronized (topics) {
			snapshot = new ArrayList(topic.listeners);
		}
		Iterator listeners = snapshot.iterator();
		while(listeners.hasNext()) {
			UamsEventListener listener = (UamsEventListener)listeners.next();
			try {
				if (listener.isSupported(event))
					listener.onEvent(event);
			} catch (UamsException uex) {
				if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE))
					DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE,
							"Ignored error: " + uex.getMessage() + 
							". Topic: " + topic.name +
							", listener: " + listener);
			}
		}
	}
	
	/**
	 * A utility class to store listeners on topic name
	 */
	protected class TopicEntry {
		
		
		//the topic name
		protected String name = null;
		
		//the parent of this topic
		protected TopicEntry parent = null;

		//the listners on this topic
		protected List listeners = null;
		
		//children
		protected Map children = null;

		
		// The main constructor
		protected TopicEntry(String name, TopicEntry parent) {
			this.name = name;
			this.parent = parent;
			
			this.listeners = new ArrayList();
			this.children = new HashMap();
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// inner- module service
	/////////////////////////////////////////////////////////////////////////////
	
	
	
	/**
	 * The notification service implementation - real distribution
	 */
	protected class EventDistService implements UamsEventService {
		
		/**
		 * Ads event listener.
		 * @param topicid - the name of topic (domain ) to listen
		 * @param listener - the listener to add into domain
		 * @param session - authenticated session to use to verify topic
		 * 					access. Could be <code>null</code>
		 * @throws UamsOperationException in case of any errors
		 */
		public void addEventListener(Object session, String topicid,
										UamsEventListener listener) 
			throws UamsOperationException, UamsSecurityException {
			
			//check access to the listener - OK
			checkListenerAccessibility(session,topicid);
			
			synchronized (topics) {
				TopicEntry entry = getEntry(topicid,true);
				entry.listeners.add(listener);
			}
		}
		
		/**
		 * Removes event listener.
		 * @param topicid - the name of topic (domain) to listen
		 * @param listener - the listener to remove
		 * @param session - authenticated session to use to verify topic
		 * 					access. Could be <code>null</code>
		 * @throws UamsOperationException in case of any errors
		 */
		public void removeEventListener(Object session, String topicid,
									UamsEventListener listener)
			throws UamsOperationException, UamsSecurityException {
			
			//check access to the listener - ok
			checkListenerAccessibility(session,topicid);

			synchronized (topics) {
				TopicEntry entry = getEntry(topicid,false);
				if (entry != null) {
					entry.listeners.remove(listener);
				}
			}
		}
		
		/**
		 * Fires envent to the topic. The event is delivered to the local
		 * listeners and multicast to the group
		 * 
		 * @param session - authenticated session to use to verify topic
		 * 					access. Could be <code>null</code>
		 * @param msg - message to send
		 */
		public void fireEvent(Object session, UamsEventMessage msg)
			throws UamsOperationException, UamsSecurityException {
			
			if(msg == null) {
				return;
			}
			
			//check access to fire the event
			checkEventAccessibility(session,msg.getTopic());
			
			//deliver the event itself
			deliverEvent(msg);
			
			//serialize the event
			byte[] bytes = null;
			try {
				bytes = messageToBytes(msg);
			} catch (Exception ex) {
				UamsOperationException operEx = new UamsOperationException(
						1000001, ex);
				//TODO: remove the stack trace
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_NOTIFICATION_SERVICE, operEx);
				throw operEx;
			}
			
			//multicast the event
			communicator.sendMsg(domainName, bytes);
			
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE))
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE,
						"Notification event fired - " + msg);
		}
	}
	
	/**
	 * The notification service implementation - tracing
	 */
	protected class TraceEventDistService extends EventDistService {
	
		
		protected TraceEventDistService() {
			super();
		}
		
		public void addEventListener(Object session, String topicid,
				UamsEventListener listener) throws UamsOperationException, UamsSecurityException {
			
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("session",(session == null) ? "null" : session);
				params.put("topicid",(topicid == null) ? "null" : topicid);
				params.put("listener",(listener == null) ? "null" : listener);
	
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE,
						"method entry", params);
	
			}
	
			super.addEventListener(session,topicid,listener);
			
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE,
						"method exit", params);
			}
		}
		
		public void removeEventListener(Object session, String topicid,
				UamsEventListener listener) throws UamsOperationException, UamsSecurityException {
			
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("session",(session == null) ? "null" : session);
				params.put("topicid",(topicid == null) ? "null" : topicid);
				params.put("listener",(listener == null) ? "null" : listener);
	
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE,
						"method entry", params);
	
			}
	
			super.removeEventListener(session,topicid,listener);
			
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE,
						"method exit", params);
			}
		}
		
		public void fireEvent(Object session, UamsEventMessage msg)	throws UamsOperationException, UamsSecurityException {
			
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("session",(session == null) ? "null" : session);
				params.put("msg",(msg == null) ? "null" : msg);
	
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE,
						"method entry", params);
	
			}
	
			super.fireEvent(session,msg);
	
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE,
						"method exit", params);
			}
		}
	}
	
	private void checkMulticastAddress(String address)
			throws UamsOperationException {

		StringTokenizer st = new StringTokenizer(address, ".");
		boolean firstNum = true;
		int value = 0;
		boolean isValid = true;

		// must contain 4 parts
		if (st.countTokens() != 4) {
			throw new UamsOperationException("event.ip " + address + " is not valid multicast address");
		}

		try {
			// value should be between 0 and 255, except the first value which
			// should be between 224 and 239
			while (st.hasMoreTokens()) {

				value = Integer.valueOf(st.nextToken()).intValue();
				if (firstNum) {
					if (value >= 224 && value <= 239) {
						firstNum = false;
					} else {
						isValid = false;
						break;
					}
				} else if (value < 0 || value > 255) {
					isValid = false;
					break;
				}
			}
		} catch (NumberFormatException ex) {

			throw new UamsOperationException("event.ip " + address + " is not a valid multicast address.");
		}

		if (!isValid) {
			throw new UamsOperationException("event.ip " + address + " is not a valid multicast address");
		}

	}

	private void checkMulticastPort(String port) throws UamsOperationException {

		int value = 0;

		try {
			value = Integer.valueOf(port).intValue();
		} catch (NumberFormatException ex) {

			throw new UamsOperationException("event.port " + port + " should be positive integer number.");
		}

		if (value < 0) {
			throw new UamsOperationException("event.port " + port + " should be positive integer number.");
		}

	}
	
	protected class EventStubDistService implements UamsEventService {
		
		public void addEventListener(Object session, String topicid,
										UamsEventListener listener) 
			throws UamsOperationException, UamsSecurityException {
			
			//do nothing
		}
		
		/**
		 * Removes event listener - the notification service is disabled,
		 * so nothing is done
		 * @param topicid - the name of topic (domain) to listen
		 * @param listener - the listener to remove
		 * @param session - authenticated session to use to verify topic
		 * 					access. Could be <code>null</code>
		 * @throws UamsOperationException in case of any errors
		 */
		public void removeEventListener(Object session, String topicid,
									UamsEventListener listener)
			throws UamsOperationException, UamsSecurityException {
			
			//do nothing
		}
		
		/**
		 * Fires envent to the topic - the notification service is disabled,
		 * so nothing is done
		 * 
		 * @param session - authenticated session to use to verify topic
		 * 					access. Could be <code>null</code>
		 * @param msg - message to send
		 */
		public void fireEvent(Object session, UamsEventMessage msg)
			throws UamsOperationException, UamsSecurityException {
			//do nothing
		}
	}
	
	protected class TraceEventStubDistService extends EventStubDistService {
		
		protected TraceEventStubDistService() {
			super();
		}
		
		public void addEventListener(Object session, String topicid,
				UamsEventListener listener) throws UamsOperationException, UamsSecurityException {
			
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("session",(session == null) ? "null" : session);
				params.put("topicid",(topicid == null) ? "null" : topicid);
				params.put("listener",(listener == null) ? "null" : listener);
	
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE,
						"method entry & exit", params);
	
			}
	
		}
		
		public void removeEventListener(Object session, String topicid,
				UamsEventListener listener) throws UamsOperationException, UamsSecurityException {
			
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("session",(session == null) ? "null" : session);
				params.put("topicid",(topicid == null) ? "null" : topicid);
				params.put("listener",(listener == null) ? "null" : listener);
	
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE,
						"method entry & exit", params);
	
			}
		}
		
		public void fireEvent(Object session, UamsEventMessage msg)	throws UamsOperationException, UamsSecurityException {
			
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("session",(session == null) ? "null" : session);
				params.put("msg",(msg == null) ? "null" : msg);
	
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE,
						"method entry & exit", params);
	
			}
	
		}
	}
	
	
}
