package mellano.uamsimpl.server.sum.storage.ticket;

import mellano.uamsimpl.server.authentication.templates.TicketInfoBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/***********************************************************************************
 * <p>
 * SUM implementation of TicketInfoBase
 * 
 ***********************************************************************************
 */
public class SumTicketInfo extends TicketInfoBase
{
	/**
	 * SUM implementation version
	 */
	public static final String VERSION = "SUM SEC 2.0-2.1 VER 0.1";

	/**
	 * The fields default to empty strings, so trim() in the getters does not meet null when the
	 * constructor got null.
	 */
	String credstr = "";

	String environment = "";

	String role = "";

	public SumTicketInfo(String name, long expiration, String credstr, String environment, String role)
	{
		super(name, expiration);

		// A null argument keeps the empty default, and the same holds for the next two.
		if (credstr != null)
		{
			this.credstr = credstr;
		}

		if (environment != null)
		{
			this.environment = environment;
		}

		if (role != null)
		{
			this.role = role;
		}
	}

	/**
	 * Used for deserialization. The fields are filled later by init and readTicketData.
	 */
	public SumTicketInfo()
	{
		super();
	}

	protected TicketInfoBase init(InputStream is) throws IOException
	{
		return super.init(is);
	}

	/**
	 ****************************************************************************************
	 * Returns credential string
	 *
	 * @return credential string
	 ****************************************************************************************
	 */
	public String getCredentialString()
	{
		// The stored value keeps its spaces and only the result is trimmed, e.g. " admin " is
		// returned as "admin".
		return credstr.trim();
	}

	/**
	 ****************************************************************************************
	 * Returns version of the ticket storage interface.
	 *
	 * @return version of the ticket storage interface.
	 ****************************************************************************************
	 */
	public String getVersion()
	{
		// A constant of this class, not a value read from the ticket.
		return VERSION;
	} // getVersion

	/**
	 ****************************************************************************************
	 * Returns environment
	 *
	 * @return environment
	 ****************************************************************************************
	 */
	public String getEnvironment()
	{
		return environment.trim();
	}

	/**
	 ****************************************************************************************
	 * Returns role
	 *
	 * @return role
	 ****************************************************************************************
	 */
	public String getRole()
	{
		return role.trim();
	}

	/**
	 ****************************************************************************************
	 * Writes out the ticket info using your favorite serialization
	 *
	 * @param os
	 *            OutputStream on which the ticket info is serialized
	 ****************************************************************************************
	 */
	protected void writeTicketData(OutputStream os) throws IOException
	{
		// This order is the serialized layout: base data, then credstr, environment and role.
		// readTicketData must read in the same order.
		super.writeTicketData(os);
		writeString(os, credstr);
		writeString(os, environment);
		writeString(os, role);
	}

	/**
	 ****************************************************************************************
	 * Reads in the ticket info using your favorite serialization
	 *
	 * @param is
	 *            InputStream on which the ticket info is serialized
	 ****************************************************************************************
	 */
	protected void readTicketData(InputStream is) throws IOException
	{
		// Mirrors writeTicketData. Changing the order here without changing it there mismatches
		// the fields.
		super.readTicketData(is);
		this.credstr = readString(is);
		this.environment = readString(is);
		this.role = readString(is);
	}
}
