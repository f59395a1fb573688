package mellano.uamsimpl.server.sum.storage.ticket;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uamsimpl.server.authentication.templates.TicketHelperBase;
import mellano.uamsimpl.server.authentication.templates.TicketInfoBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/***********************************************************************************
 * <p>
 * Use this class in order to:
 * <ul>
 * <li>Ticket instantiation
 * <li>Ticket info retrieval methods
 * <li>Ticket refresh
 * </ul>
 * 
 ***********************************************************************************
 */
public class SumTicketHelperImpl extends TicketHelperBase implements SumTicketHelper
{
	/**
	 * One shared instance. The constructor stores itself here, so construction through new and
	 * through getInstance() both register it.
	 */
	private static volatile SumTicketHelperImpl helper = null;

	/**
	 ****************************************************************************************
	 * Instantiates an instance of SumTicketHelperImpl
	 ****************************************************************************************
	 */
	public SumTicketHelperImpl() throws UamsException
	{
		// Only the first construction succeeds. Any later new throws, so other callers must use
		// getInstance().
		synchronized (SumTicketHelperImpl.class)
		{
			if (helper != null)
				throw new UamsOperationException("There is already instance of SumTicketHelperImpl class. Use getInstance() method instead.");
			// The inherited ticket type id is set before the instance is published through helper.
			m_ticketTypeId = "S";
			helper = this;
		}
	}

	/**
	 ****************************************************************************************
	 * Returns a static instance of SumTicketHelperImpl
	 ****************************************************************************************
	 */
	public static SumTicketHelperImpl getInstance()
	{
		// The outer check skips locking once the instance exists. The inner check stops two
		// threads that both saw null from constructing twice, because the second construction
		// would throw.
		if (helper == null)
		{
			synchronized (SumTicketHelperImpl.class)
			{
				if (helper == null)
				{
					try
					{
						// If the constructor throws, helper stays null and getInstance() returns
						// null.
						helper = new SumTicketHelperImpl();
					}
					catch (UamsException e)
					{
					}
				}
			}
		}
		return helper;
	}

	/**
	 ***********************************************************************************
	 * Reconstruct TicketInfo from the content of the ticket
	 *
	 * @param ticketbytes
	 *            ticket content byte array
	 * @return instance of TicketInfo content
	 ***********************************************************************************
	 */
	protected TicketInfoBase createTicketInfo(byte[] ticketbytes)
	{
		try
		{
			// Rebuilds the info from the decoded bytes. Fields are read in the order
			// SumTicketInfo.writeTicketData wrote them.
			return new SumTicketInfo().init(new ByteArrayInputStream(ticketbytes));
		}
		catch (IOException e)
		{
			// A read failure yields null instead of an exception.
			return null;
		}
	}

	/**
	 ****************************************************************************************
	 * Retrieve generic ticket info
	 * 
	 * @param secret
	 *            server secret used for ticket encryption
	 * @param ticket
	 *            encrypted and hex-encoded security ticket.
	 * @return ticket info
	 ****************************************************************************************
	 */
	public TicketInfoBase getTicketInfo(Object secret, String ticket)
	{
		return super.getTicketInfo(secret, ticket);
	}

	/**
	 ****************************************************************************************
	 * Retrieve SUM ticket info
	 * 
	 * @param secret
	 *            server secret used for ticket encryption
	 * @param ticket
	 *            encrypted and hex-encoded security ticket.
	 * @return ticket info cast to SumTicketInfo
	 ****************************************************************************************
	 */
	public SumTicketInfo getSumTicketInfo(Object secret, String ticket)
	{
		// The cast depends on the info being built by createTicketInfo, which here only produces
		// SumTicketInfo.
		return (SumTicketInfo) super.getTicketInfo(secret, ticket);
	}

	/**
	 ****************************************************************************************
	 * Returns credential string
	 * 
	 * @param secret
	 *            server secret used for ticket encryption
	 * @param ticket
	 *            encrypted and hex-encoded security ticket.
	 * @return credential string
	 ****************************************************************************************
	 */
	public String getCredentialString(Object secret, String ticket) throws UamsException
	{
		// If the ticket info is null, this call throws NullPointerException. The same holds for
		// the getters below.
		return getSumTicketInfo(secret, ticket).getCredentialString();
	}

	/**
	 ****************************************************************************************
	 * Returns version
	 * 
	 * @param secret
	 *            server secret used for ticket encryption
	 * @param ticket
	 *            encrypted and hex-encoded security ticket.
	 * @return version
	 ****************************************************************************************
	 */
	public String getVersion(Object secret, String ticket) throws UamsException
	{
		return getSumTicketInfo(secret, ticket).getVersion();
	}

	/**
	 ****************************************************************************************
	 * Returns environment
	 * 
	 * @param secret
	 *            server secret used for ticket encryption
	 * @param ticket
	 *            encrypted and hex-encoded security ticket.
	 * @return environment
	 ****************************************************************************************
	 */
	public String getEnvironment(Object secret, String ticket) throws UamsException
	{
		return getSumTicketInfo(secret, ticket).getEnvironment();
	}

	/**
	 ****************************************************************************************
	 * Returns role
	 * 
	 * @param secret
	 *            server secret used for ticket encryption
	 * @param ticket
	 *            encrypted and hex-encoded security ticket
	 * @return role
	 ****************************************************************************************
	 */
	public String getRole(Object secret, String ticket) throws UamsException
	{
		return getSumTicketInfo(secret, ticket).getRole();
	}

	/**
	 ****************************************************************************************
	 * Resets the ticket idle time
	 * 
	 * @param secret
	 *            server secret used for ticket encryption
	 * @param ticket
	 *            encrypted and hex-encoded security ticket
	 ****************************************************************************************
	 */
	public void refresh(Object secret, String ticket) throws UamsSecurityException, UamsOperationException
	{
		// Refresh only resets the idle time through the base class. No SUM field changes.
		resetIdleTime(secret, ticket);
	}
}
