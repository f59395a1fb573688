/*
 * Keeps roles in one flat properties table saved to a file, with each role spread over keys that
 * begin with its name. For a role N, N.rid holds its name, and N.roles.0, N.roles.1 and so on hold
 * the roles it contains. N.properties.class names its properties class, and N.properties.role.K
 * holds property K as Base16 text of the Java-serialized value. putRole removes all the role's
 * keys and then writes them afresh, getRole rebuilds a role by scanning every key, and each change
 * saves the whole table.
 */
package mellano.uamsimpl.server.storage.file;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsRole;
import mellano.uams.UamsRoleImpl;
import mellano.uamsimpl.shared.utils.Base16;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Properties;

class RoleStorage extends Properties {
	protected String	m_fileName;

	RoleStorage(String fileName) {
		// With the property unset or empty, the bare file name is used, which resolves against the
		// working directory.
		String path = System.getProperty("mellano.system.home","");
		if(!path.equals("") && !path.endsWith("/"))
			path+="/";
		m_fileName = path+fileName;
		load();
	}

	public void putRole(UamsRole role) 
	 throws UamsOperationException{		
		String name = role.getName();
		// Clearing first drops keys the new version lacks; for example, a role that had three
		// members and now has two keeps no N.roles.2.
		removeRole(role.getName());
		put(name + ".rid", name);
		Enumeration roles = role.getRoles();
		String classname=null;
			int i = 0;
			while(roles.hasMoreElements ()) 
				super.put(name + ".roles." + i++,(String) roles.nextElement());
		
		String prefix = name + ".properties." ;
		String key = null;
		UamsProperties prop = role.getProperties();	
		
		if(prop != null)
		{
			// The class name is stored so getRole can create an empty instance of it by reflection
			// before filling it.
			classname = prop.getClass().getName();
			super.put(name + ".properties.class",  classname);
			roles = prop.keys();
		    while ( roles.hasMoreElements())
		    {
		        try 			    	
			    {	
			    	key = (String)roles.nextElement(); 
					ByteArrayOutputStream  bout = new ByteArrayOutputStream();
					ObjectOutputStream out = new ObjectOutputStream(bout);
					out.writeObject(prop.get(key));
					out.close();
			    	byte[] buf = bout.toByteArray();
			    	String sb =  Base16.encode(buf);
					super.put(name + ".properties.role." + key,sb);
			    }
		        catch (Exception e) {
					// A failure here ends the put before save is reached.
					UamsOperationException uex =  new UamsOperationException (-1,UamsException.getNestedMessage (e.getMessage(),e));
					System.out.println("put failed: " + uex);
					e.printStackTrace();
					throw uex;
		        }
          }  
		} 
		save();
	}

	public UamsRole getRole(String name)
		throws UamsOperationException {
		// Stays null when the name has no .rid key.
		UamsRole role = get(name + ".rid") != null ? new UamsRoleImpl(name) : null;
		Enumeration keys = keys();
		String prefix =  null;
		UamsProperties prop = null ;
		String propClassName = (String)super.get(name + ".properties.class");
	  
		if (propClassName != null )
		{
			try
			{
				Class propClass = Class.forName(propClassName);
				// The stored class needs a public no-argument constructor.
				prop = (UamsProperties) propClass.newInstance ();
			}
			catch (Exception e)
			{
				UamsOperationException uex =  new UamsOperationException (-1,UamsException.getNestedMessage (e.getMessage(),e));
				System.out.println("get failed: " + uex);
				e.printStackTrace();
				throw uex;
			}
			role.setProperties(prop);
			prefix =  name + ".properties.role." ;
		}
		
		while(keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// Members are added in the table's key order, not by index number.
			if(key.startsWith(name + ".roles."))
				role.addRole((String)super.get(key));
			  
			try 
			{
				if(prop != null)
				{
					if (key.startsWith(prefix)) 
					{		
						// Reverses putRole: the Base16 text is decoded to bytes, deserialized, and
						// put under the key minus the prefix.
						byte[] buf = Base16.decode((String)super.get(key));
						ByteArrayInputStream bin = new ByteArrayInputStream(buf);
						ObjectInputStream in = new ObjectInputStream(bin);
						Object obj = in.readObject();
						in.close();
						prop.put(key.substring(prefix.length()), obj);	    		 	    	
					}
				}
		    }
        	catch (Exception e) 
			{
				UamsOperationException uex =  new UamsOperationException (-1,UamsException.getNestedMessage (e.getMessage(),e));
				System.out.println("get failed: " + uex);
				e.printStackTrace();
				throw uex;
		   }
		}
		return role;
	}

	boolean removeRole(String name) throws UamsOperationException {
		if(!containsRole(name))
			return false;
		Enumeration keys = keys();
		while(keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// A bare prefix test would also catch keys of a longer role name; for example,
			// removing a would hit a.b.rid, so keys owned by such a role are kept.
			if(key.startsWith(name + ".") && !ownedByLongerName(name, key)) 
				remove(key);
		}
		save();
		return true;
	}

	// Checks if key belongs to a stored role whose name starts with name + ".".
	private boolean ownedByLongerName(String name, String key) {
		// Tries each dot after the name as the end of a longer role name; for name a and key
		// a.b.rid, it tests a.b and keeps the key when a.b.rid exists.
		for(int idx = key.indexOf('.', name.length() + 1); idx > 0; idx = key.indexOf('.', idx + 1))
			if(containsRole(key.substring(0, idx)))
				return true;
		return false;
	}

	boolean containsRole(String name) {
		// A role exists exactly when its .rid key is present.
		return super.get(name + ".rid") != null;
	}

	void save() throws UamsOperationException {
		// Writes the whole table each time, replacing the file.
		try (FileOutputStream out = new FileOutputStream(m_fileName)) {
			store(out, "Roles Information File");
		} catch(Exception e) {
			e.printStackTrace();
			throw new UamsOperationException(-1, e.getMessage());
		}
	}

	void load() {
		// A missing or unreadable file only prints the error, leaving the table with whatever was
		// read.
		try (FileInputStream in = new FileInputStream(m_fileName)) {
			load(in);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
