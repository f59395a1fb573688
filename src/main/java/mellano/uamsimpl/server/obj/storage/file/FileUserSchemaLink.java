/*
 * Maps user objects to and from flat string entries in a shared Hashtable, with every key starting
 * with the user name and a dot. setObject first clears any earlier entries for the name, then
 * writes a ".uid" marker, the login and status fields, numbered roles, the credential and the
 * properties, and getObject reads the same keys back. containsObject and getNames treat the ".uid"
 * key as the sign that a user exists. Credentials are kept either as separate plain fields, when
 * use.plain.cred is on and the credential is a password or digest credential, or as a serialized
 * object encoded in Base64 or Base16 according to the inherited useBase64 flag, so both directions
 * must run with the same settings.
 */
package mellano.uamsimpl.server.obj.storage.file;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsUser;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.credentials.DigestCredential;
import mellano.uamsimpl.shared.utils.Base16;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Schema link that stores UamsUser objects in a Hashtable as string entries
 * whose keys are prefixed with the user name.
 */
public class FileUserSchemaLink extends FileObjectSchemaLink {
	
	// constants
	/** if use plain cred */
	public static final String PN_USE_PLAIN_CRED = "use.plain.cred";
	
	/** default use plan cred */
	public static final boolean DEFAULT_USE_PLAIN_CRED = false;
	
	/** user class name */
	public static final String USER_CLASS_NAME = "mellano.uams.UamsUser";
	
	/** if use plain cred */
	protected boolean usePlainCred = DEFAULT_USE_PLAIN_CRED;
	
	@Override
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
						throws UamsOperationException {
		// Parent initialization runs before this class reads its own flag.
		super.init(ctx, props);
		
		// When the property is absent the flag stays false and every credential takes the
		// serialized path.
		usePlainCred = props.getBoolean(PN_USE_PLAIN_CRED,DEFAULT_USE_PLAIN_CRED);
	}
				

	/* (non-Javadoc)
	 * @see mellano.uamsimpl.server.obj.storage.file.FileObjectSchemaLink#getObject(java.util.Hashtable, java.lang.String)
	 */
	@Override
	public UamsObject getObject(Hashtable hash, String name)
			throws UamsNotFoundException, UamsException {
		
		// A missing ".uid" entry is the only case reported by exception; any failure inside the
		// try block below makes the method return null instead.
		if (!containsObject(hash, name)) {
			DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_USER_STORAGE, "User " + name + " was not found");
			throw new UamsNotFoundException("User " + name + " was not found");
		}
		
		// Parsing a missing numeric field, such as an absent ".last_login", throws
		// NumberFormatException, which the final catch logs before returning null.
		try {
			String prefix = null;
			Enumeration keys = null;
			UamsProperties prop = null;
			UamsUser user = (UamsUser) factory.newObject(session, name,
							getType(USER_CLASS_NAME));
			
			// set last login...
			user.setLoginDate(true, Long
							.parseLong((String) hash.get(name + ".last_login")));

			// set last bad login...
			user.setLoginDate(false, Long.parseLong((String) hash
							.get(name + ".last_bad_login")));
						
			// set bad login count
			user.setBadLoginCount(Integer.parseInt((String) hash
							.get(name + ".bad_login_count")));
			
			// set expiration
			user.setExpiration(Long.parseLong((String) hash
							.get(name + ".expiration")));
			
			// set effective date 
			String effdate = (String) hash
					.get(name + ".effectivedate");
			// The effective date is optional; when it is absent the user keeps the value the
			// factory gave it.
			if (effdate != null)
			{
				user.setEffectiveDate(Long.parseLong(effdate));
			}
			// set flags 
			user.setFlags(Long.parseLong((String) hash.get(name + ".status")));
			String credClassName = (String) hash.get(name
					+ ".credential.class");
			// The usePlainCred test comes first, so a null credential class name is never trimmed
			// while the flag is off; with the flag on it throws and the read returns null.
			if (usePlainCred && credClassName.trim().equals(UamsPasswordCredential.class.getName()))
			{				
				String pwd = (String)hash.get(name 
						+ "." + UamsPasswordCredential.class.getName() + ".password");
				// The expiration is parsed before the password null check, so a missing expiration
				// fails the whole read even when no password is stored.
				long expiration = Long.parseLong((String)hash.get( name 
						+ "." + UamsPasswordCredential.class.getName() + ".expiration"));
				if (pwd != null)
				{
					user.setCredentials( new UamsPasswordCredential(pwd,expiration));
				}
			} else if (usePlainCred && credClassName.equals(DigestCredential.class.getName()))
			{
				String pwd = (String)hash.get(name 
						+ "." + DigestCredential.class.getName() + ".digest");
				// The digest is stored as Base16 text; its salt and expiration are parsed before
				// the digest is checked for null.
				int salt = Integer.parseInt((String)hash.get( name 
						+ "." + DigestCredential.class.getName() + ".salt"));
				long expiration = Long.parseLong((String)hash.get( name 
						+ "." + DigestCredential.class.getName() + ".expiration"));
				if (pwd != null)
				{
					user.setCredentials( new DigestCredential(Base16.decode(pwd), expiration,salt));
				}
			}
			else 
			{ 
				// Serialized path, used whenever usePlainCred is off or the stored class is
				// neither of the two plain types; data written in plain form has no
				// ".credential.data" entry, so reading it here raises 800001 and ends in a null
				// return.
				try {
					// set credentials.
					String credentialData = (String) hash.get(name
							+ ".credential.data");
					if (credentialData == null) {
						UamsOperationException uoe = new UamsOperationException(
								800001, new String[] { name });
						DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_USER_STORAGE, uoe);
						throw uoe;
					}
	
					// decode
					byte[] buf = null;
					// The decoder must match the encoder setObject used, and both are chosen by
					// the same useBase64 flag.
					if (useBase64) {
						buf = NonRFCBase64.decode(credentialData);
					} else {
						buf = Base16.decode(credentialData);
					}
	
					// deserialize the object
					ByteArrayInputStream bin = new ByteArrayInputStream(buf);
					ObjectInputStream in = new ObjectInputStream(bin);
					UamsCredential cred = (UamsCredential) in.readObject();
					in.close();
					if (cred != null) {
						user.setCredentials(cred);
					}
				} catch (UamsException e) {
					// UamsException and any other failure are both wrapped as 800005, which the
					// outer catch then turns into a null return.
					throw new UamsOperationException(800005, e);
				} catch (Exception e) {
					UamsOperationException ne = new UamsOperationException(800005, e);
					DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_USER_STORAGE, ne);
					throw ne;
				}
			} // end if-else-
	
			// set properties
			String propClassName = (String) hash.get(name
							+ ".properties.class");
			// The properties class is instantiated reflectively through its no-argument
			// constructor; prefix is set only here, so property keys are gathered only when a
			// class entry exists.
			if (propClassName != null) {
				prop = (UamsProperties) Class.forName(propClassName)
								.newInstance();
				user.setProperties(prop);
				prefix = name + ".properties.data.";
			}
		
			/*
			 * update entire object collecting data from all hovering keys within [hash].
			 */
			keys = hash.keys();
			// A single pass over all keys gathers both roles and properties; roles are added in
			// Hashtable enumeration order, not in the order of their numeric suffixes.
			while (keys.hasMoreElements()) {
	
				String key = (String) keys.nextElement();
				if (key.startsWith(name + ".roles.")) {
					user.addRole((String) hash.get(key));
				}
				try {
					// The prefix is stripped from the key, e.g. "alice.properties.data.email"
					// becomes the property "email", and the stored string is turned back into a
					// value by readProperty.
					if (prop != null && key.startsWith(prefix)) {
						prop.put(key.substring(prefix.length()),
										readProperty((String) hash.get(key)));
					}
				} catch (UamsException e) {
					throw new UamsOperationException(800005, e);
				} catch (Exception e) {
					UamsOperationException ne = new UamsOperationException(800005, e);
					DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_USER_STORAGE, ne);
					throw ne;
				}
			} // end loop	
			
			return user;
		} 
		catch (UamsException e) {
			DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_USER_STORAGE, "Return null due to UAMS error: " + e);
			return null;
				
		} catch (Exception e) {
			DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_USER_STORAGE, e);
			return null;
		}
	}

	
	/* (non-Javadoc)
	 * @see mellano.uamsimpl.server.obj.storage.file.FileObjectSchemaLink#setObject(java.util.Hashtable, mellano.uams.UamsObject)
	 */
	@Override
	public void setObject(Hashtable hash, UamsObject object)
			throws UamsOperationException  {
				
		// Every key written below begins with this name followed by a dot.
		String name = object.getName();
		
		// cast
		UamsUser user =null;
		String classname = null;
		// An object that is not a UamsUser is reported as error 800003 before anything is written.
		try {
			user = (UamsUser) object;
		} catch (ClassCastException e) {
			UamsOperationException oe = new UamsOperationException(800003,
					new String[] { name }, e);
			DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_USER_STORAGE, oe);
			throw oe;
		}
		
		// Clearing old entries first keeps stale data from surviving: a user saved with three
		// roles and now holding one would otherwise keep ".roles.1" and ".roles.2".
		try {
			if (containsObject(hash, name)) {
				removeObject(hash, name);
			}
		} catch (UamsNotFoundException e) {
			DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_USER_STORAGE, "Ignored UAMS error: " + e);
		}
		
		// This entry is the existence marker that containsObject and getNames test.
		hash.put(name + ".uid", name);
		// last successful logging date
		hash.put(name + ".last_login", Long.toString(user
				.getLoginDate(true)));
		// last bad login
		hash.put(name + ".last_bad_login", Long.toString(user
				.getLoginDate(false)));
		// bad login count
		hash.put(name + ".bad_login_count", Integer.toString(user
				.getBadLoginCount()));
		
		// status
		hash.put(name + ".status", Long.toString(user.flagsToLong()));
		// expiration
		hash.put(name + ".expiration", Long.toString(user.getExpiration()));	
		// effective date
		hash.put(name + ".effectivedate", 
				Long.toString(user.getEffectiveDate()));	
								
		// update roles
		Enumeration roles = user.getRoles();
		// Roles are numbered from 0 in enumeration order; the index only keeps the keys unique.
		int i = 0;
		while (roles.hasMoreElements()) {
			hash.put(name + ".roles." + i, roles.nextElement());
			i++;
		}
				
		// update credentials.
		UamsCredential cred = user.getCredentials();
		// The credential class is recorded in every mode so getObject can choose its branch; a
		// null credential would fail here with no null check.
		classname = cred.getClass().getName();
		hash.put(name + ".credential.class", classname);
		// Plain keys embed the full credential class name, e.g. name +
		// ".mellano.uams.UamsPasswordCredential.password".
		if (this.usePlainCred && cred instanceof UamsPasswordCredential)
		{
			UamsPasswordCredential pwd = (UamsPasswordCredential)cred;
			hash.put(name + "." + UamsPasswordCredential.class.getName()
					+ ".password", pwd.getPassword());
			hash.put(name + "." + UamsPasswordCredential.class.getName()
					+ ".expiration", Long.toString(pwd.getExpiration()));
		} else if (this.usePlainCred && cred instanceof DigestCredential)
		{
			DigestCredential dgst= (DigestCredential)cred;
			hash.put(name + "." + DigestCredential.class.getName()
					+ ".digest", Base16.encode(dgst.getHashedPassword()));
			hash.put(name + "." + DigestCredential.class.getName()
					+ ".salt", Integer.toString(dgst.getSalt()));
			hash.put(name + "." + DigestCredential.class.getName()
					+ ".expiration", Long.toString(dgst.getExpiration()));			
		}
		else
		{		
			// The credential is stored with Java serialization and text encoding; any failure
			// becomes error 800004.
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bout);
				out.writeObject(cred);
				out.close();
				byte[] buf = bout.toByteArray();
				
				// encode
				String encoded = null;
				if (this.useBase64) {
					encoded = NonRFCBase64.encode(buf);
				} else {
					encoded = Base16.encode(buf);
				}
				
				// put into hash table
				hash.put(name + ".credential.data", encoded);
			} catch (Exception e) {
				UamsOperationException ne = new UamsOperationException(800004, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_USER_STORAGE, ne);
				throw ne;
			}
		} // end if-else-
		// update properties.
		UamsProperties prop = user.getProperties();
		Enumeration names;
		// A user without properties gets no ".properties.class" entry, so getObject leaves its
		// properties unset.
		if (prop != null) {
			classname = prop.getClass().getName();
			hash.put(name + ".properties.class", classname);
			names = prop.keys();
			while (names.hasMoreElements()) {
				try {
					String key = (String) names.nextElement();
					// writeProperty is the counterpart of the readProperty call that getObject
					// uses on these values.
					hash.put(name + ".properties.data." + key, writeProperty(prop.get(key)));
				} catch (UamsException e) {
					throw new UamsOperationException(800004, e);
				} catch (Exception e) {
					UamsOperationException ne = new UamsOperationException(800004, e);
					DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_USER_STORAGE, ne);
					throw ne;
				}
			} // end loop	
		} // end if-
	    
	}

	/* (non-Javadoc)
	 * @see mellano.uamsimpl.server.obj.storage.file.FileObjectSchemaLink#removeObject(java.util.Hashtable, java.lang.String)
	 */
	@Override
	public void removeObject(Hashtable hash, String name)
				   throws UamsOperationException, UamsNotFoundException {
   	
	   	// Removal needs the ".uid" marker; setObject calls this method only after containsObject
	   	// confirms it.
	   	if (!containsObject(hash, name)) {
	   		DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_USER_STORAGE, "User " + name + " was not found");
	   		throw new UamsNotFoundException("User " + name + " was not found");
	   	}		
	   	Enumeration keys = hash.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			// A plain "name." prefix match would also catch another user whose name extends this
			// one, e.g. removing "bob" would match "bob.x.uid"; ownedByLongerName is consulted to
			// keep such keys.
			if (key.startsWith(name + ".") && !ownedByLongerName(hash, name, key)) {
				hash.remove(key);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see mellano.uamsimpl.server.obj.storage.file.FileObjectSchemaLink#getNames(java.util.Hashtable, java.lang.String)
	 */
	@Override
	public Enumeration getNames(Hashtable hash, String filter)
			    throws UamsOperationException {
		   	
				// Names come from ".uid" keys by stripping the suffix, e.g. "alice.uid" gives
				// "alice"; the filter argument is not consulted.
				Enumeration keys = hash.keys();
				Vector res = new Vector();
				String suffix = ".uid";
				while (keys.hasMoreElements()) {
					String name = (String)keys.nextElement();
					if (name.endsWith(suffix)) {
						res.add(name.substring(0, name.length()-suffix.length()));
					}
				}
				return res.elements();
		
	}
	
	/**
	 * Checks if the [hash] currently contains an UamsUser instance. 
	 * 
	 * @param hash	Hashtable
	 * @param name	String as the name of the UamsUser.
	 * @return boolean
	 */
	boolean containsObject(Hashtable hash, String name) {
		// Only the ".uid" entry counts; other keys left under a name do not make the user exist.
		return (hash.get(name + ".uid") != null);
	}
	
} // end class definition
