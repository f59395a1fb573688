/*
 * Creates or deletes a numbered range of users through the UAMS manager, driven by name=value
 * command-line arguments. main gets the manager, opens a session, passes the arguments to
 * buildLDAPDirectory and then closes the session. buildLDAPDirectory reads its settings through
 * Utils and, for each index, either removes the user or builds and adds one.
 */
package mellano.uamsimpl.server.storage.ldap.utils;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uamsimpl.server.storage.ldap.base.LDAPManagerImpl;
import mellano.uamsimpl.server.storage.ldap.credentials.PwdLDAPRefCredential;

/**
 * <code>BuildLDAPDirectory</code> adds or removes a numbered range of
 * users in the LDAP directory.
 */
public class  BuildLDAPDirectory {

  public static void main(String[] args) {

    try
    {
      // The manager returned by UamsSystem must be the LDAP implementation; any other type makes
      // this cast throw, and the catch below reports it.
      LDAPManagerImpl man = (LDAPManagerImpl) UamsSystem.getUamsManager();
      man.openUamsSession(null);

      buildLDAPDirectory(args, man);

      man.closeUamsSession(null);
    }
    catch(Exception e)
    {
      System.out.println("Opps!");
      System.err.println(e);
      e.printStackTrace();
    }
  }

  static void buildLDAPDirectory(String[] args, LDAPManagerImpl man) {
      if (args.length > 0) {
        long start = Utils.getParameterLong(args, "start", 0L);
        long end = Utils.getParameterLong(args, "end", 10000000L);

        boolean delete = Utils.getParameterBoolean(args, "delete", false);

        String roleName = Utils.getParameterString(args, "role", "role");
        String userPref = Utils.getParameterString(args, "name", "test");

        boolean verb = Utils.getParameterBoolean(args, "verb", false);

        // start defaults to 0, so nothing is done unless a start=N argument with N of at least 1
        // is given.
        if (start <= 0)
          return;

        if (start > end)
          return;

        // The range includes end: start=1, end=3 and name=test give test1, test2 and test3.
        for(long i = start; i < end + 1; i++) {
          String objName = userPref + i;

          try
          {
            if(delete) {
              man.removeUser(null, objName);
            }
            else {
              // A duplicate name only prints a notice, and any other failure falls to the outer
              // catch, so the loop always goes on with the next index.
              try
              {
                UamsUser user = new UamsUserImpl(objName);
                user.setCredentials(new PwdLDAPRefCredential(objName));
                user.addRole(roleName);

                user.setProperties(new UamsProperties());
                user.setProperty("key", "value"+i);
                user.getProperties().put("uid", objName);

                // Only users given the role admin, in any letter case, receive an expiration
                // value.
                if(roleName.equalsIgnoreCase("admin"))
                  user.setExpiration(16L);
                man.addUser(null, user);
                if(verb)
                  System.out.println(user);

                user = null;
              }
              catch(UamsDuplicationException de)
              {
                System.out.println("Object with the name "+objName+" already exists.");
              }
            }
          }
          catch(Exception e)
          {
            System.err.println(e);
            e.printStackTrace();
          }
        }
      }
  }
}
