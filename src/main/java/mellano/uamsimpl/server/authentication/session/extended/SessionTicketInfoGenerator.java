/*
 * Abstract factory for session ticket info. getGenerator creates the class named by
 * session.info.generator.class, defaulting to MeaninglessTicketInfoGenerator. Subclasses build
 * SessionTicketInfo from a ticket string or from "uid"/"sid" properties, and test whether a string
 * is a ticket.
 */
package mellano.uamsimpl.server.authentication.session.extended;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;

import java.util.Properties;

public abstract class SessionTicketInfoGenerator {

	public static final String PN_SESSION_INFO_GENERATOR_CLASS = "session.info.generator.class";
	public static final String DEFAULT_SESSION_INFO_GENERATOR_CLASS = 
			"mellano.uamsimpl.server.authentication.session.extended.MeaninglessTicketInfoGenerator";
	
	/**
	 * Create a generator instance obtaining its name from "session.info.generator.class" property 
	 *
	 */
	public static SessionTicketInfoGenerator getGenerator() {
		// Each call creates a new instance; any failure to read the property, load, instantiate or
		// cast is printed and thrown as Error rather than a checked exception.
		String generatorClassName = null;
		try {
			generatorClassName = UamsSystem.getProperty(PN_SESSION_INFO_GENERATOR_CLASS, 
					DEFAULT_SESSION_INFO_GENERATOR_CLASS);
			Class generatorClass = Class.forName(generatorClassName);
			return (SessionTicketInfoGenerator)generatorClass.newInstance();		
		}
		catch (Exception e) {
			String msg = UamsException.getNestedMessage("Failed inst. SessionInfo class: " + 
					generatorClassName, e);
			System.out.println(msg);
			throw new Error(msg);
		}
	}
	
	/**
	 * If the string contains valid session ticket 
	 */
	public abstract boolean isValidTicketString(String ticket);
	
	/**
	 * Parses an existing ticket string; throws InvalidTicketFormatException when the string lacks
	 * the subclass's required structure.
	 */
	public abstract SessionTicketInfo getInstance(String ticket) throws InvalidTicketFormatException;
	
	/**
	 * Builds info from "uid" and "sid"; throws InvalidPropertiesSetException naming the first
	 * required key that is missing.
	 */
	public abstract SessionTicketInfo getInstance(Properties props) throws InvalidPropertiesSetException;
	
}
