/*
 * Extends the LDAP login step with a lookup that runs before authentication. It searches the
 * directory for an entry whose user attribute equals the escaped login name. It uses a separate
 * copy of the connection properties, and the name of the first match is stored in the shared state
 * as "login.username". When nothing matches or the search fails, the step returns a failure
 * response without ever calling the inherited login. Object RDNs are built from names taken as
 * they are.
 */
package mellano.uamsimpl.server.login.step.auth;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.AuthReason;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapAuthStepExtenderModule extends LdapAuthStepModule
{
  //-----------------------------------------------
  //	Private members
  //-----------------------------------------------


  private Properties mngrConnProp;

  //-----------------------------------------------
  //	Public Methods
  //-----------------------------------------------

  public UamsModuleDescriptor introduce()
  {
    // Returns no module descriptor.
    return null;
  }

  //-----------------------------------------------


  public void init( UamsModuleManagmentContext ctx,
      UamsConfigProperties props ) throws UamsOperationException
      {
    // The copy is taken after super.init, so it holds the connection properties that init has set
    // up.
    super.init( ctx, props );
    // A clone gives the lookup its own property table, so later changes to either table do not
    // reach the other.
    mngrConnProp = (Properties)connProp.clone();
      }

  @Override
  protected UamsService createService()
  {
    return new LdapAuthStepExtender();
  }

  //-----------------------------------------------

  public void terminate() throws UamsOperationException
  {
    // Drops the copied connection properties after the superclass shuts down.
    super.terminate();
    mngrConnProp = null;
  }

  // Escapes the special characters of an LDAP search filter value (RFC 4515)
  private static String escapeFilterValue(String value)
  {
    // A null value is passed through as null instead of producing an empty filter value.
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Each special character becomes a backslash followed by its two-digit hex code; for
      // example, "a*(b)" becomes "a\2a\28b\29", so the name matches literally instead of as a
      // wildcard or group.
      switch (c) {
        case '\\': sb.append("\\5c"); break;
        case '*': sb.append("\\2a"); break;
        case '(': sb.append("\\28"); break;
        case ')': sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  //-----------------------------------------------
  //	Protected classes
  //-----------------------------------------------

  protected class LdapAuthStepExtender
  extends LdapAuthStep
  {
    protected LdapAuthStepExtender()
    {
      super();
    }

    @Override
    public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data)
    {
      // Look up the user's entry with the manager connection before authenticating
      DirContext dirCtx = null;
      NamingEnumeration ne = null;
      String userName = data.getName();
      try 
      {
        dirCtx = new InitialDirContext( mngrConnProp );
        Object baseContext = mngrConnProp.get("ldap.base.context");
        // With no base context, or an empty one, only userRepository is searched. Otherwise the
        // base is appended, for example "ou=users" plus "dc=corp" gives "ou=users,dc=corp".
        String searchDir= (baseContext == null || baseContext.toString().length() == 0)
            ? userRepository : userRepository+","+baseContext;
        // Default SearchControls are used, and the escaped name keeps characters such as "*" from
        // widening the filter.
        ne = dirCtx.search(searchDir,userAttr+"="+escapeFilterValue(userName),new SearchControls());
        // Only the first match is used; any further entries with the same attribute value are
        // ignored.
        if (ne.hasMore()) {
          SearchResult userLoginKey = (SearchResult)ne.next(); 
          // The stored value is the search result's name, which JNDI gives relative to the search
          // base.
          getSharedState(ctx).put("login.username",userLoginKey.getName());

        } else 
        {
          DebugLog.log( userName, this, "login", 
              "REJECTED : User '" + userName+ "' not found.");
          // The user status is cleared before the failure response is built, so later steps do not
          // see a stale status.
          setUserStatus( ctx, 0L );
          return new SPResponse
          (setStatus( ctx, 4),
              new AuthReason( 0L ));	
        }
      } 
      catch (NamingException e) 
      {
        UamsOperationException oe = new UamsOperationException( "Unexpected failure for LDAP Authentication: "+e.getMessage() );
        // The shared-state user name is logged here and may be null if the search failed before a
        // match was stored.
        DebugLog.log( (String)getSharedState(ctx).get("login.username"), oe );
        return new SPResponse
        (setStatus( ctx, 3 ),
            new UamsOperationException(e.getMessage()));
      } finally 
      {
        if( ne != null ) {
          try 
          {
            ne.close();
          } 
          catch( NamingException e ) 
          {
            // ignore failure on close
          }
        }
        if( dirCtx != null ) {
          try 
          {
            dirCtx.close();
          } 
          catch( NamingException e ) 
          {
            // ignore failure on close
          }
        }
      }
      // Reached only after a successful lookup, so the inherited login always sees the stored user
      // name.
      return super.login(ctx, data);
    }

    /**
     * Returns the name unchanged instead of building an attribute-based RDN; for example "jdoe"
     * stays "jdoe".
     */
    @Override
    protected String buildObjRdn(String name)
    {
      // The name is used as the RDN as is
      return name;
    }



  } // class LdapAuthStepExtender



}
