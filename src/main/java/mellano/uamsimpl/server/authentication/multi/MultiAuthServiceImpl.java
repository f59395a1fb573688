package mellano.uamsimpl.server.authentication.multi;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Multi-authenticator which selects particular authenticator according
 * to domain name in <pre>UamsAbstractAuthenticationService.authenticate()</pre>.
 * <br>
 * Domain name can be prepended to user name by parse form 'domain/user'
 * or specified in separate authenticate method argument.
 * <p><b>System property</b> <pre>multi.authservice.classes</pre>
 * specifies list of domain-authservice pairs.
 * For example: <pre>multi.authservice.classes=Domain1:com.example.FirstAuthService,DEFAULT:com.example.DefaultAuthService,Domain2:com.example.SecondAuthService...</pre>
 *
 * where DEFAULT identify used if none.
 *
 */

public class MultiAuthServiceImpl implements UamsAuthenticationService {
 // constants
 protected static final String PN_AUTHSERVICE_CLASSES = "multi.authservice.classes";
 /**
  * Entry with this domain name is used when no domain is given.
  */
 protected static final String DEFAULT_SRV_NAME = "DEFAULT";

 // members
 protected AuthSrvEntry[] m_services = null;
 /**
  * -1 means no DEFAULT entry was listed. Requests without a domain then get a failed AuthCtx.
  */
 protected int m_default = -1;

 // nested class to hold services in a single lookup
 protected class AuthSrvEntry {
  String name = null;
  UamsAuthenticationService srv = null;
 }

 /**
  * Parses "domain:class" pairs separated by commas, trimming each part. Any format error,
  * duplicate domain or failed instantiation throws Error, so no partly built instance escapes.
  * Example: "D1:a.B,DEFAULT:c.D" gives two entries and m_default = 1.
  */
 public MultiAuthServiceImpl() {
  String str = UamsSystem.getProperty(PN_AUTHSERVICE_CLASSES, null);
  if (str == null) {
   throw new Error("MultiManagerImpl: could not find a sub-manager list");
  }
  StringTokenizer st = new StringTokenizer(str, ",");
  int i = 0;
  m_services = new AuthSrvEntry[st.countTokens()];
  while (i < m_services.length) {
   try {
    String token = st.nextToken();
    StringTokenizer tok = new StringTokenizer(token, ":", false);
    m_services[i] = new AuthSrvEntry();
    m_services[i].name = tok.nextToken().trim();

    // check for duplicates
    for (int j = 0; j < i; j++) {
     if (m_services[j].name.equals(m_services[i].name))
      throw new Error("MultiAuthServiceImpl: duplicated domain names");
    }
    // check for default
    if (m_services[i].name.equals(DEFAULT_SRV_NAME)) {
     m_default = i;
    }

    // An entry without a colon has no second token and ends as the bad-format Error.
    String className = tok.nextToken().trim();
    try {
     m_services[i].srv = (UamsAuthenticationService)
		     Class.forName(className).newInstance();
     ++i;
    } catch (Exception e) {
     throw new Error(UamsException.getNestedMessage("MultiAuthServiceImpl: Could not instantiate class " + className, e));
    }
   } catch (NoSuchElementException e) {
    throw new Error(UamsException.getNestedMessage("MultiAuthServiceImpl: bad argument list format", e));
   }
  }
 }

 public UamsAuthenticationContext authenticate(UamsAuthenticationContext ctx,
					       String name,   // can be domain/user
					       UamsCredential cred,
					       String target_name,
					       long req_flags,
					       long req_time,
					       Object in_data) {
  String[] names = {null, null};

  // The name is split only when no separate target domain is given.
  if (target_name == null && name!=null) {
   // no separate domain, it may be part of the name
   names = splitName(name);
  } else {
   // name or cred hold user name, domain in target_name
   names[NAME] = (name==null)? cred.getDN() : name;
   // With a null name the credential's DN is used, so cred must be non-null on this path.
   names[DOMAIN] = target_name;
  }

  // find auth service
  int idx = getDomainId(names[DOMAIN], m_default);

  if (idx != -1) {
   return m_services[idx].srv.authenticate(ctx, names[NAME], cred, target_name, req_flags, req_time, in_data);
  } else {
   // No matching service: status 4 with no ticket and no output data.
   return new AuthCtx();
  }
 }

 private final int getDomainId(String domain, int def) {
  // With no domain, the fallback index is used as is, including -1.
  if (domain == null) {
   return def;
  }
  for (int i = 0; i < m_services.length; i++) {
   if (domain.equals(m_services[i].name)) {
    if (i != def) {
     return i;
    } else {
     break;
    }
   }
  }
  return -1;
 }

 protected static final int NAME = 0;
 protected static final int DOMAIN = 1;
 /**
  * Splits at the last slash. "corp/eu/jdoe" gives domain "corp/eu" and name "jdoe". A name without
  * a slash has a null domain.
  */
 private final String[] splitName(String name) {
  String[] r = new String[2];
  int idx = name.lastIndexOf('/');
  if (idx != -1) {
   r[DOMAIN] = name.substring(0, idx);
   r[NAME]   = name.substring(idx+1);
  } else {
   r[DOMAIN] = null;
   r[NAME]   = name;
  }
  return r;
 }

 private static class AuthCtx implements UamsAuthenticationContext {
  public int getStatus() {
   return 4;
  }
  public long getUserStatus() {
   return 0;
  }
  public String getTicket() {
   return null;
  }
  public Object getOutData() {
   return null;
  }
 }
}
