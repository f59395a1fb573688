/*
 * Combines several ticket helpers into one, creating them from a comma-separated list of class
 * names in the multi.tickethelper.classes system property. Queries go to the helpers in list
 * order. isTicket and isValid succeed if any helper says yes, while getPrincipalName and unwrap go
 * to the first helper whose isTicket accepts the ticket. wrap always uses the helper at a
 * configured default index, and idle-time reset does nothing.
 */
package mellano.uamsimpl.server.authentication.multi;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsTicketHelper;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class MultiTicketHelperImpl implements UamsTicketHelper {
 // constants
 protected static final String PN_TICKETHELPER_CLASSES = "multi.tickethelper.classes";
 /**
  * Zero-based position in the helper list used by wrap; it is not range-checked here.
  */
 protected static final String PN_DEFAULT_TICKETHELPER_INDEX = "multi.tickethelper.default.index";

 // members
 protected UamsTicketHelper[] m_helpers = null;
 protected int defaultHelperInx = -1;

 public MultiTicketHelperImpl() {
  String str = UamsSystem.getProperty(PN_TICKETHELPER_CLASSES, null);
  if (str == null) {
   throw new Error("MultiTicketHelperImpl: could not find a sub-helper list");
  }
  StringTokenizer st = new StringTokenizer(str, ",");
  int i = 0;
  // The token count fixes the array size; an empty or comma-only list gives zero helpers, so every
  // query then answers false or null.
  int size = st.countTokens();
  m_helpers = new UamsTicketHelper[size];
  while (i < size) {
   try {
    String className = st.nextToken().trim();
    try {
     // Each class needs an accessible no-argument constructor; a load, construction or cast
     // failure aborts construction with an Error.
     m_helpers[i] = (UamsTicketHelper)
		     Class.forName(className).newInstance();
     ++i;
    } catch (Exception e) {
     throw new Error(UamsException.getNestedMessage("MultiAuthServiceImpl: Could not instantiate class " + className, e));
    }
   } catch (NoSuchElementException e) {
    throw new Error(UamsException.getNestedMessage("MultiTicketHelperImpl: bad argument list format", e));
   }
  }
  // Defaults to the first helper when the property is absent.
  defaultHelperInx = UamsSystem.getPropertyInt(PN_DEFAULT_TICKETHELPER_INDEX, 0);
 }

 public boolean isTicket(Object secret, String ticket)
   throws UamsSecurityException, UamsOperationException {
  for (int i = 0; i < m_helpers.length; i++) {
   if (m_helpers[i].isTicket(secret, ticket)) return true;
  }
  return false;
 }

 public boolean isValid(Object secret, String ticket)
   throws UamsSecurityException, UamsOperationException {
  // Every helper is asked in turn, not only the one claiming the ticket; the first true wins, and
  // an exception from any helper propagates.
  for (int i = 0; i < m_helpers.length; i++) {
   if (m_helpers[i].isValid(secret, ticket)) return true;
  }
  return false;
 }

 public String getPrincipalName(Object secret, String ticket) {
  try {
   // If helpers A and B both claim a ticket, A answers; if none claims it the result is null, and
   // any UamsException is also turned into null.
   int idx = getHelperId(secret, ticket);
   return (idx != -1) ? m_helpers[idx].getPrincipalName(secret, ticket) : null;
  } catch (UamsException e) {
   return null; // we bypass it
  }
 }

 public String wrap(Object secret, byte[] ticketbytes) {
  try {
   // An out-of-range default index, such as index 0 with no helpers, or a helper failure is
   // caught, printed to standard output and turned into null.
   return m_helpers[defaultHelperInx].wrap(secret, ticketbytes);
  } catch (Exception e) {
   String msg = UamsException.getNestedMessage("MultiHelper.wrap failed: ", e);
   System.out.println(msg);
   return null;
  }
 }

 public byte[] unwrap(Object secret, String ticket) {
  try {
   int idx = getHelperId(secret, ticket);
   return (idx != -1) ? m_helpers[idx].unwrap(secret, ticket) : null;
  } catch (UamsException e) {
   return null; // we bypass it
  }
 }

 private final int getHelperId(Object secret, String ticket)
   throws UamsSecurityException, UamsOperationException {
  int id = -1;
  for (int i = 0; i < m_helpers.length; i++) {
   // The lowest index whose isTicket is true wins; the result is -1 if no helper claims the
   // ticket.
   if (m_helpers[i].isTicket(secret, ticket)) {
    id = i;
    break;
   }
  }
  return id;
 }

 /**
  * No helper is reached, so refresh below has no effect either.
  */
 public void resetIdleTime(Object secret, String ticket)
   throws UamsSecurityException, UamsOperationException {
 }

 public void refresh(Object secret, String ticket)
   throws UamsSecurityException, UamsOperationException {
  resetIdleTime(secret, ticket);
 }
}
