package mellano.uams.log;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;

/**
 * This class defines the log model for UAMS and supporting packages. It declares
 * the severities and facilities supported by UAMS and provide helper methods for 
 * use by UAMS. It also creates the single UamsLogService instance. The severities
 * and facilities declared by this class are deemed to be
 * common for every UamsServer implementation based on this reference implementation.
 *
 */
public final class UamsLog {
	/**
	 * ID used in all UAMS method definitions
	 */
	public static final String UAMS_SYSTEM = "UAMS";
	
	/**
	 * Property names used to configure UAMS
	 */
	public static final String PN_LOGSERVICE_CLASS = "log.service.class"; 
	public static final String PN_LOGSERVICE_FILTER_SEVERITY = "log.filter.severity";
	public static final String PN_LOGSERVICE_FILTER_FACILITY = "log.filter.facility";
	public static final String PN_LOGSERVICE_FILTER_CLASS = "log.filter.class";
	
	/**
	 * Default values used to configure log service
	 */
	public static final String DEFAULT_LOGSERVICE_CLASS = "mellano.uams.log.LogServiceStub";    
	/**
	 * 2046 is 0x7FE: every severity bit from S_UAMS_ERROR through S_AUDIT_VERY_LOW, leaving out
	 * only S_UAMS_FATAL.
	 */
	public static final int DEFAULT_LOGSERVICE_FILTER_SEVERITY = 2046;
	/**
	 * -1 has all bits set, so every facility passes.
	 */
	public static final int DEFAULT_LOGSERVICE_FILTER_FACILITY = -1;
	public static final String DEFAULT_LOGSERVICE_FILTER_CLASS = UamsLogEventBundle.DEFAULT_LOGSERVICE_FILTER_CLASS;

	/**
	 * Log severities supported by UAMS reference implementation and UamsLogService.
	 * Each is specified by a single bit so as to allow for easy logical ANDing all of
	 * them in creating a logging bitmap for easy filtering. Framework specific severities
	 * could be added without affecting this "master" list and could easily be mapped from 
	 * and to this master list.
	 */
	public static final int S_UAMS_FATAL  = 0x00000001;
	/**
	 * Each severity must stay a distinct single bit. The combinations below are built with +,
	 * which would carry into another bit if one repeated.
	 */
	public static final int S_UAMS_ERROR  = 0x00000002;
	public static final int S_UAMS_WARNING= 0x00000004;
	public static final int S_UAMS_INFO   = 0x00000008;
	public static final int S_UAMS_TRACE  = 0x00000010;
	public static final int S_UAMS_DEBUG  = 0x00000020;
	public static final int S_AUDIT_CRITICAL  = 0x00000040;
	public static final int S_AUDIT_HIGH  = 0x00000080;
	public static final int S_AUDIT_MEDIUM  = 0x00000100;
	public static final int S_AUDIT_LOW  = 0x00000200;
	public static final int S_AUDIT_VERY_LOW  = 0x00000400;
	
	/* the following are some commonly used combinations of severities */
	public static final int S_UAMS_ALL = S_UAMS_FATAL + S_UAMS_ERROR + S_UAMS_WARNING +
	                                       S_UAMS_INFO + S_UAMS_TRACE + S_UAMS_DEBUG;
	
	/**
	 * S_UAMS_ALL above is 0x3F. This value is 0x0F, fatal through info.
	 */
	public static final int S_UAMS_PRODUCTION = S_UAMS_FATAL + S_UAMS_ERROR + S_UAMS_WARNING +
	                                            S_UAMS_INFO;                                 
	
	/**
	 * 0x1F, fatal through trace. S_UAMS_DEBUG is not included.
	 */
	public static final int S_UAMS_DEBUG_ALL = S_UAMS_FATAL + S_UAMS_ERROR + S_UAMS_WARNING +
	                                       S_UAMS_INFO + S_UAMS_TRACE;
	
	/* audit severities combination*/
	public static final int S_AUDIT_UPTO_HIGH = S_AUDIT_CRITICAL  + S_AUDIT_HIGH;
	/**
	 * 0x1C0. S_AUDIT_UPTO_HIGH is 0xC0.
	 */
	public static final int S_AUDIT_UPTO_MEDIUM = S_AUDIT_UPTO_HIGH  + S_AUDIT_MEDIUM;
	/**
	 * 0x3C0.
	 */
	public static final int S_AUDIT_UPTO_LOW = S_AUDIT_UPTO_MEDIUM  + S_AUDIT_LOW;
	/**
	 * 0x7C0, all five audit bits.
	 */
	public static final int S_AUDIT_ALL = S_AUDIT_UPTO_LOW + S_AUDIT_VERY_LOW;
	/**
	 * Every bit except the sign bit, so it covers all severities, including any later added below
	 * bit 31.
	 */
	public static final int S_ALL = 0x7FFFFFFF;
	
	/**
	 * Log facilities used to categorize log events into functional areas. @see S_? for comments on 
	 * how log facilities are categorized.
	 */
	public static final int F_UAMS_LOGIN_SERVICE         = 0x00000001;         /* Implementation */
	public static final int F_UAMS_SESSION_CONTROL       = 0x00000002;         /* Implementation */
	public static final int F_UAMS_TICKET_SERVICE        = 0x00000004;         /* Implementation */
	public static final int F_UAMS_AUTHORIZATION_SERVICE = 0x00000008;         /* Implementation */
	public static final int F_UAMS_AUDIT_SERVICE         = 0x00000010;         /* Implementation */
	public static final int F_UAMS_PROFILE_SERVICE       = 0x00000020;         /* Implementation */
	public static final int F_UAMS_CREDENTIAL_SERVICE    = 0x00000040;         /* Implementation */
	public static final int F_UAMS_ADMINISTRATION        = 0x00000080;         /* Implementation */
	public static final int F_UAMS_NOTIFICATION_SERVICE  = 0x00000100;         /* Implementation */
	public static final int F_UAMS_MODULE_MANAGEMENT     = 0x00000200;         /* Implementation */
	public static final int F_UAMS_OBJECT_STORAGE        = 0x00000400;         /* Implementation */
	public static final int F_UAMS_USER_STORAGE          = 0x00000800;         /* Implementation */
	public static final int F_UAMS_SYSTEM                = 0x00001000;         /* Implementation */
	public static final int F_UAMS_TRANSPORT             = 0x00002000;         /* Implementation */
	public static final int F_UAMS_CONNECTIVITY          = 0x00004000;         /* Implementation */
	public static final int F_UAMS_STARTUP               = 0x00008000;         /* Implementation */
	public static final int F_UAMS_UTILS                 = 0x00010000;         /* Implementation */
	public static final int F_UAMS_TOOLS                 = 0x00020000;         /* Implementation */
	public static final int F_UAMS_SERIALIZATION         = 0x00040000;         /* Implementation */
	public static final int F_UAMS_ENCRYPTION_SERVICE    = 0x00080000;         /* Implementation */
	public static final int F_UAMS_RESERVED_2            = 0x00100000;         /* RESERVED */
	public static final int F_UAMS_RESERVED_3            = 0x00200000;         /* RESERVED */
	public static final int F_APPLICATION_GENERIC        = 0x00400000;         /* Applications */
	public static final int F_APPLICATION_2              = 0x00800000;         /* Applications */
	public static final int F_APPLICATION_3              = 0x01000000;         /* Applications */
	public static final int F_APPLICATION_4              = 0x02000000;         /* Applications */
	public static final int F_APPLICATION_5              = 0x04000000;         /* Applications */
	public static final int F_APPLICATION_6              = 0x08000000;         /* Applications */
	public static final int F_APPLICATION_7              = 0x10000000;         /* Applications */
	public static final int F_APPLICATION_8              = 0x20000000;         /* Applications */
	/**
	 * Bit 30 is the highest non-sign bit, so no further facility fits in a positive int.
	 */
	public static final int F_APPLICATION_9              = 0x40000000;         /* Applications */

	/* the following are some commonly used combinations of facilities */
	public static final int F_UAMS_ALL  = F_UAMS_LOGIN_SERVICE         +
	                                      F_UAMS_SESSION_CONTROL       + 
	                                      F_UAMS_TICKET_SERVICE        + 
	                                      F_UAMS_AUTHORIZATION_SERVICE + 
	                                      F_UAMS_AUDIT_SERVICE         + 
	                                      F_UAMS_PROFILE_SERVICE       + 
	                                      F_UAMS_CREDENTIAL_SERVICE    + 
	                                      F_UAMS_ADMINISTRATION        + 
	                                      F_UAMS_NOTIFICATION_SERVICE  + 
	                                      F_UAMS_MODULE_MANAGEMENT     + 
	                                      F_UAMS_OBJECT_STORAGE        + 
	                                      F_UAMS_USER_STORAGE          + 
	                                      F_UAMS_SYSTEM                + 
	                                      F_UAMS_TRANSPORT             + 
	                                      F_UAMS_CONNECTIVITY          + 
	                                      F_UAMS_STARTUP               + 
	                                      F_UAMS_UTILS                 + 
	                                      F_UAMS_TOOLS                 + 
	                                      F_UAMS_SERIALIZATION         + 
	                                      F_UAMS_ENCRYPTION_SERVICE    + 
	                                      F_UAMS_RESERVED_2            + 
	                                      F_UAMS_RESERVED_3;

	/**
	 * 0x7FC00000, bits 22 to 30. F_UAMS_ALL above is 0x3FFFFF, bits 0 to 21, including the
	 * reserved ones.
	 */
	public static final int F_APPLICATION_ALL = F_APPLICATION_GENERIC     + 
                                                F_APPLICATION_2           +                        
	                                            F_APPLICATION_3           + 
                                                F_APPLICATION_4           + 
                                                F_APPLICATION_5           + 
                                                F_APPLICATION_6           + 
                                                F_APPLICATION_7           +
                                                F_APPLICATION_8           + 
                                                F_APPLICATION_9;

	/**
	 * 0x3FFFFF + 0x7FC00000 = 0x7FFFFFFF, the same value as S_ALL.
	 */
	public static final int F_ALL = F_UAMS_ALL + F_APPLICATION_ALL;
	
	/**
	 * Created lazily by getLogService and then kept for the life of the class.
	 */
	private static UamsLogService m_logService = null;

	/**
	 * Only static members; the class cannot be instantiated.
	 */
	private UamsLog(){}

	public static final String[] getSeverityNames() {
		
		// A new array is built on each call, so callers may change it freely. Entries follow bit
		// order, from 0x1 to 0x400.
		String[] temp = { "S_UAMS_FATAL", "S_UAMS_ERROR", "S_UAMS_WARNING", "S_UAMS_INFO", "S_UAMS_TRACE", "S_UAMS_DEBUG" , 
						  "S_AUDIT_CRITICAL", "S_AUDIT_HIGH", "S_AUDIT_MEDIUM", "S_AUDIT_LOW", "S_AUDIT_VERY_LOW"};
		return temp;
	}
	
	public static final String[] getFacilityNames() {
		
		// Entries are not in bit order: F_UAMS_ENCRYPTION_SERVICE follows
		// F_UAMS_CREDENTIAL_SERVICE, so an index here is not a bit position. The reserved bits and
		// F_APPLICATION_2 to F_APPLICATION_9 are absent.
		String[] temp = { "F_UAMS_LOGIN_SERVICE",         
            "F_UAMS_SESSION_CONTROL",       
            "F_UAMS_TICKET_SERVICE",        
            "F_UAMS_AUTHORIZATION_SERVICE", 
            "F_UAMS_AUDIT_SERVICE",         
            "F_UAMS_PROFILE_SERVICE",       
            "F_UAMS_CREDENTIAL_SERVICE",    
            "F_UAMS_ENCRYPTION_SERVICE",    
            "F_UAMS_ADMINISTRATION",        
            "F_UAMS_NOTIFICATION_SERVICE",  
            "F_UAMS_MODULE_MANAGEMENT",     
            "F_UAMS_OBJECT_STORAGE",        
            "F_UAMS_USER_STORAGE",          
            "F_UAMS_SYSTEM",                
            "F_UAMS_TRANSPORT",             
            "F_UAMS_CONNECTIVITY",          
            "F_UAMS_STARTUP",               
            "F_UAMS_UTILS",                 
            "F_UAMS_TOOLS",                 
            "F_UAMS_SERIALIZATION",                 
            "F_APPLICATION_GENERIC",	};
		return temp;
	}
	
	public static String getSeverityDisplayableName(int severity) {
		
		// Only exact single-bit values match. A combined mask such as S_UAMS_ALL gives
		// "UNKNOWN_SEVERITY". Names drop the "S_" prefix.
		switch (severity) {
		case S_UAMS_FATAL: return "UAMS_FATAL";
		case S_UAMS_ERROR: return "UAMS_ERROR";
		case S_UAMS_WARNING: return "UAMS_WARNING";
		case S_UAMS_INFO: return "UAMS_INFO";
		case S_UAMS_TRACE: return "UAMS_TRACE";
		case S_UAMS_DEBUG: return "UAMS_DEBUG";
		case S_AUDIT_CRITICAL  : return "AUDIT_CRITICAL";
		case S_AUDIT_HIGH  : return "AUDIT_HIGH";
		case S_AUDIT_MEDIUM: return "AUDIT_MEDIUM";
		case S_AUDIT_LOW: return "AUDIT_LOW";
		case S_AUDIT_VERY_LOW: return "AUDIT_VERY_LOW";
		}
		return "UNKNOWN_SEVERITY";
	}
	
	public static String getFacilityDisplayableName(int facility) {
		
		// Names keep the "F_" prefix, unlike severity names. Combined masks, reserved bits and
		// F_APPLICATION_2 to F_APPLICATION_9 give "UNKNOWN_FACILITY".
		switch (facility) {
		case F_UAMS_LOGIN_SERVICE :          return "F_UAMS_LOGIN_SERVICE";         /* Implementation */
		case F_UAMS_SESSION_CONTROL :        return "F_UAMS_SESSION_CONTROL";       /* Implementation */
		case F_UAMS_TICKET_SERVICE :         return "F_UAMS_TICKET_SERVICE";        /* Implementation */
		case F_UAMS_AUTHORIZATION_SERVICE :  return "F_UAMS_AUTHORIZATION_SERVICE"; /* Implementation */
		case F_UAMS_AUDIT_SERVICE :          return "F_UAMS_AUDIT_SERVICE";         /* Implementation */
		case F_UAMS_PROFILE_SERVICE :        return "F_UAMS_PROFILE_SERVICE";       /* Implementation */
		case F_UAMS_CREDENTIAL_SERVICE :     return "F_UAMS_CREDENTIAL_SERVICE";    /* Implementation */
		case F_UAMS_ADMINISTRATION :         return "F_UAMS_ADMINISTRATION";        /* Implementation */
		case F_UAMS_NOTIFICATION_SERVICE :   return "F_UAMS_NOTIFICATION_SERVICE";  /* Implementation */
		case F_UAMS_MODULE_MANAGEMENT      : return "F_UAMS_MODULE_MANAGEMENT";     /* Implementation */
		case F_UAMS_OBJECT_STORAGE         : return "F_UAMS_OBJECT_STORAGE";        /* Implementation */
		case F_UAMS_USER_STORAGE           : return "F_UAMS_USER_STORAGE";          /* Implementation */
		case F_UAMS_SYSTEM                 : return "F_UAMS_SYSTEM";                /* Implementation */
		case F_UAMS_TRANSPORT              : return "F_UAMS_TRANSPORT";             /* Implementation */
		case F_UAMS_CONNECTIVITY           : return "F_UAMS_CONNECTIVITY";          /* Implementation */
		case F_UAMS_STARTUP                : return "F_UAMS_STARTUP";               /* Implementation */
		case F_UAMS_UTILS                  : return "F_UAMS_UTILS";                 /* Implementation */
		case F_UAMS_TOOLS                  : return "F_UAMS_TOOLS";                 /* Implementation */
		case F_UAMS_SERIALIZATION          : return "F_UAMS_SERIALIZATION";         /* Implementation */
		case F_UAMS_ENCRYPTION_SERVICE     : return "F_UAMS_ENCRYPTION_SERVICE";    /* Implementation */
		case F_APPLICATION_GENERIC         : return "F_APPLICATION_GENERIC";        /* Applications */
		}
		return "UNKNOWN_FACILITY";
	}
	
	public static final boolean isLoggable(int severity, int facility) {
		// Returns true for every severity and facility. No filtering happens in this overload.
		return true;
	}
	
	public static final boolean isLoggable(int severity, int facility, int eventID, 
			UamsLogEventBundle source) {
		try {
			// The decision rests on the event ID alone; severity and facility are not consulted.
			// Any exception, including one from a null source, means not loggable.
			return source.isLoggable(eventID);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Creates an instance of UamsLogService to be used by UAMS and supporting packages.
	 * This method creates a new UamsLogService instance on the first invocation and
	 * returns the same instance on subsequent invocations.
	 * @param reserved Not used
	 * @return An instance of UamsLogService
	 */
	public static final synchronized UamsLogService getLogService(Object reserved) {
		// The method is synchronized, so concurrent first calls create a single instance. The
		// class named by log.service.class needs a public no-argument constructor.
		if (m_logService == null) {
			try {
				m_logService = (UamsLogService)Class.forName(UamsSystem.getProperty(PN_LOGSERVICE_CLASS, DEFAULT_LOGSERVICE_CLASS)).newInstance();
			} catch (Exception e) {
				String msg = UamsException.getNestedMessage("Couldn't not instantiate log service: ", e);
				System.out.println(msg);
				// The field stays null after a failure, so the next call tries to load the class
				// again.
				throw new Error(msg);
			}
		}
		return m_logService;
	}
}
