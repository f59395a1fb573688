/*
 * Deprecated static pass-through to ASMTicketUtils: each method calls the same-named method there
 * with the same arguments and returns its result. It adds no logic, and setDomainName and
 * isDomainOwner pass on whatever UamsOperationException that call throws.
 */
package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsOperationException;
import mellano.uams.invocation.ticket.ASMTicketUtils;

@Deprecated
public class TicketPrefixHelper {
	@Deprecated
	public static String addPrefix(String ticket) {
		return ASMTicketUtils.addPrefix(ticket);
	}

	@Deprecated
	public static boolean hasValidPrefix(String ticket) {
		return ASMTicketUtils.hasValidPrefix(ticket);
	}

	@Deprecated
	public static void setDomainName(String domainNameArg) throws UamsOperationException {
		ASMTicketUtils.setDomainName(domainNameArg);
	}

	@Deprecated
	public static String addDomainName(String ticket) {
		return ASMTicketUtils.addDomainName(ticket);
	}

	@Deprecated
	public static boolean isDomainOwner(String ticket) throws UamsOperationException {
		return ASMTicketUtils.isDomainOwner(ticket);
	}

	@Deprecated
	public static String addPartition(String ticket, long expiration) {
		return ASMTicketUtils.addPartition(ticket, expiration);
	}
}
