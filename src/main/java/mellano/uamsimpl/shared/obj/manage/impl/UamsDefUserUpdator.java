/*
 * Applies a key/value specification to a user object. update accepts only a
 * UamsObjectHashtableSpec and casts the object to UamsUser. It then copies the recognised keys
 * into the user's credential, roles, dates, counters, flags and properties. Last, it copies every
 * key not in classAttributes into the user's property set. The credential keys are tried in a
 * fixed order, so a call applies at most one kind of credential. All date values go through
 * dateToLong, which shares one locked, non-lenient formatter.
 */
package mellano.uamsimpl.shared.obj.manage.impl;

import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.credentials.ClientTokenCredential;
import mellano.uamsimpl.shared.credentials.DigestCredential;
import mellano.uamsimpl.shared.credentials.UamsDigestCredential;
import mellano.uamsimpl.shared.credentials.UamsRejectCredential;
import mellano.uamsimpl.shared.credentials.pwd.PasswordHistory;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.manage.UamsObjectCallbackHandler;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Vector;

public class UamsDefUserUpdator implements UamsObjectCallbackHandler {

    /**
     * Keys that update handles explicitly. The final loop skips these so they are not also stored
     * as generic properties. A newly handled key must be added here too, or it will appear twice:
     * once in its own field and once as a property.
     */
    private final static Vector classAttributes = new Vector();
    /**
     * The pattern is day/month/four-digit year. SimpleDateFormat keeps parse state and is not
     * thread-safe, which is why dateToLong synchronizes on this shared instance.
     */
    private final static SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

    static {
        classAttributes.addElement("passwordExpirationDate");
        classAttributes.addElement("credentials");
        classAttributes.addElement("uamsDigestCredentials");
        classAttributes.addElement("clientTokenCredential");
        classAttributes.addElement("digestCredentials");
	    classAttributes.addElement("UamsRejectCredential");
	    classAttributes.addElement("role");
        classAttributes.addElement("roles");
        classAttributes.addElement("expiration");
        classAttributes.addElement("effectiveDate");
        classAttributes.addElement("badLoginCount");
        classAttributes.addElement("lastLoginDate");
        classAttributes.addElement("lastBadLoginDate");
        classAttributes.addElement("flags");
        classAttributes.addElement("properties");
        classAttributes.addElement("name");
        classAttributes.addElement("password_history");
        // With lenient parsing off, an out-of-range field (for example day 31 in a 30-day month)
        // throws ParseException instead of rolling over into the next month.
        format.setLenient(false);
    }

    /**
     * Returns false and leaves the object untouched when the spec is of another type. Otherwise it
     * returns true unless an exception is thrown. The object must be a UamsUser, or the cast below
     * fails with ClassCastException.
     */
    public boolean update (UamsObject obj, UamsObjectSpec spec)
            throws UamsOperationException, UamsVerificationException {

        if (!(spec instanceof UamsObjectHashtableSpec)) {
            return false;
        }

        UamsUser user = (UamsUser)obj;

        UamsProperties objectProps = user.getProperties();
        // Creates an empty property set when the user has none, so the putAll and put calls at the
        // end always have a target.
        if (objectProps == null) {
            objectProps = new UamsProperties();
            user.setProperties(objectProps);
        }

        UamsObjectHashtableSpec hash = (UamsObjectHashtableSpec)spec;

        if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE,
                         "Updating user according to the specification: " + spec);
        }

        // credential elements
        String pwd = (String)hash.get("credentials");
        if (pwd != null) {
            // The password credential is replaced only when the user has none, or when checking
            // the new password against the current credential gives a non-zero result. When check
            // returns 0, the existing credential and its expiration are kept even if
            // passwordExpirationDate is present.
            if ((user.getCredentials() == null) ||
                (user.getCredentials().check(new UamsPasswordCredential(pwd)) != 0)) {
                // passwordExpirationDate may be a Long or a day/month/year string. A bad string
                // becomes an UamsOperationException.
                Object pwdExpStr = hash.get("passwordExpirationDate");
                if (pwdExpStr != null) {
                    try {
                        user.setCredentials(new UamsPasswordCredential(pwd,dateToLong(pwdExpStr)));
                    }
                    catch (ParseException pe) {
                        throw new UamsOperationException(pe.toString());
                    }
                }
                else {
                    user.setCredentials(new UamsPasswordCredential(pwd));
                }
            }
        }
        else {
	        // Read only when no "credentials" key exists. The value is decoded with NonRFCBase64
	        // before construction, and any decode, parse or constructor exception is rethrown as
	        // UamsOperationException.
	        String credentials = (String )hash.get("digestCredentials");
            if (credentials != null) {
                Object pwdExpStr = hash.get("passwordExpirationDate");
                try {
                    if (pwdExpStr != null) {
                        user.setCredentials(new DigestCredential(NonRFCBase64.decode(credentials),dateToLong(pwdExpStr)));
                    }
                    else {
                        user.setCredentials(new DigestCredential(NonRFCBase64.decode(credentials)));
                    }
                }
                catch (Exception e) {
                    throw new UamsOperationException(e.toString());
                }
            }else {
                String uamsDigestCredentials = (String)hash.get("uamsDigestCredentials");
                if (uamsDigestCredentials != null) {
                    Object pwdExpStr = hash.get("passwordExpirationDate");
                    // Expects exactly two parts, and passes them to the constructor in reverse
                    // order. Example: "a;b" gives temp {"a","b"}, and the constructor receives
                    // ("b","a"). Both "a;b;c" (length 3) and "a;" are rejected, because split
                    // drops the trailing empty string and leaves length 1.
                    String[] temp = uamsDigestCredentials.split(";");
                    if(temp.length != 2) {
                        throw new UamsOperationException("Invalid UamsDigestCredential :" + uamsDigestCredentials);
                    }
                    try {
                        if(pwdExpStr != null) {
                            user.setCredentials(new UamsDigestCredential(temp[1] ,temp[0],dateToLong(pwdExpStr)));
                        }
                        else {
                            user.setCredentials(new UamsDigestCredential(temp[1],temp[0]));
                        }
                    }
                    catch (Exception e) {
                        throw new UamsOperationException(e.toString());
                    }
                }
                else {
                    String uamsCTC = (String)hash.get("clientTokenCredential");
                    if(uamsCTC != null) {
                        try {
                            // The token credential takes the current time plus fixed zero and
                            // "N/A" values. passwordExpirationDate is not used in this branch.
                            user.setCredentials(new ClientTokenCredential(uamsCTC,System.currentTimeMillis(),0L,0L,"N/A","N/A "));
                        }
                        catch (Exception e) {
                            throw new UamsOperationException(e.toString());
                        }
                    }
		            else {
                        String uamsRejectCredential = (String)hash.get("UamsRejectCredential");
                        // Only the presence of this key matters; its value is never read.
                        if(uamsRejectCredential != null) {
                            try {
                                user.setCredentials(new UamsRejectCredential());
                            }
                            catch (Exception e) {
                                throw new UamsOperationException(e.toString());
                            }
                        }
			        }
		        }
            }
        }

        String role = (String)hash.get("role");
        if (role != null) {
            // A single "role" is added before the "roles" collection. Both go through addRole, so
            // repeated names reach addRole more than once.
            user.addRole(role);
        }
        // role collection
        String[] roles =  (String[])hash.get("roles");
        if (roles != null) {
            for (int i = 0; i < roles.length; i++) {
                user.addRole(roles[i]);
            }
        }

        // The expiration and effective dates accept the same forms as dateToLong. Any failure is
        // wrapped in UamsOperationException.
        Object expDate = hash.get("expiration");
        if (expDate != null) {
            try {
                user.setExpiration(dateToLong(expDate));
            } catch (Exception pe) {
                throw new UamsOperationException(pe.toString());
            }
        }

        Object effDate = hash.get("effectiveDate");
        if (effDate != null) {
            try {
                user.setEffectiveDate(dateToLong(effDate));
            } catch (Exception pe) {
                throw new UamsOperationException(pe.toString());
            }
        }

        // These values must already be an Integer and Longs. No conversion is done, and a wrong
        // type throws ClassCastException.
        Integer badLoginCount = (Integer)hash.get("badLoginCount");
        if (badLoginCount != null) {
            user.setBadLoginCount(badLoginCount);
        }
        Long lastLoginDate = (Long)hash.get("lastLoginDate");
        if (lastLoginDate != null) {
            // The boolean tells setLoginDate which timestamp to set: true for the last good login,
            // false (below) for the last bad one.
            user.setLoginDate(true, lastLoginDate.longValue());
        }
        Long lastBadLoginDate = (Long)hash.get("lastBadLoginDate");
        if (lastBadLoginDate != null) {
            user.setLoginDate(false, lastBadLoginDate.longValue());
        }
        Long userFlags = (Long)hash.get("flags");
        if (userFlags != null) {
            user.setFlags(userFlags);
        }

        PasswordHistory p_history = (PasswordHistory)hash.get("password_history");
        if (p_history != null) {
            // Stored as an ordinary user property under the same key. The key is in
            // classAttributes, so the final loop does not copy it a second time.
            user.setProperty("password_history",p_history);
        }

        UamsProperties userProps = (UamsProperties)hash.get("properties");
        if (userProps != null) {
            // Merges into the existing properties, overwriting entries with the same name and
            // keeping all others.
            objectProps.putAll(userProps);
        }

        // any key that is not a known user attribute becomes a user property
        if (hash.size() > 0) {
            // Runs after the "properties" merge, so a stray top-level key wins over a same-named
            // nested entry. Example: properties {x=1} plus a top-level key x=2 leaves x=2. Keys
            // are cast to String, so a non-String key throws ClassCastException.
            Iterator keysIt = hash.keySet().iterator();
            while (keysIt.hasNext()) {
                String key = (String)keysIt.next();
                if (!classAttributes.contains(key)) {
                    Object value = hash.get(key);
                    objectProps.put(key,value);
                }
            }
        }
        return true;
   }

    /**
     * Returns 0 for null, and a Long as is. Anything else is converted with toString and parsed as
     * day/month/year, giving milliseconds since the epoch at midnight in the formatter's time
     * zone. ParseException propagates to the caller.
     */
    public static long dateToLong(Object dateObj) throws ParseException {

        if (dateObj == null) {
            return 0;
        }

        if (dateObj instanceof Long) {
            return ((Long)dateObj).longValue();
        }

        synchronized (format) {
            return format.parse(dateObj.toString()).getTime();
        }
    }

}
