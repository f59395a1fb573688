/*
 * Adapts a plain ObjectSchemaLink, created by class name from delegate.schema, to the
 * session-taking ExtObjectSchemaLink calls. init must run first, because each delegating method
 * uses delegateSchema. Each delegating method ignores the session argument and passes the
 * connection and the other arguments straight to the delegate. Listing object names is not
 * supported and always throws.
 */
package mellano.uamsimpl.server.obj.storage.rdbms;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotImplementedException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.storage.rdbms.ObjectSchemaLink;

import java.sql.Connection;
import java.util.Vector;

/**
 * Root parent-delegate class for ObjectSchemaLink's
 */
public class ObjectSchemaLinkWrapper implements ExtObjectSchemaLink {

  public static final String PN_DELEGATE_SCHEMA = "delegate.schema";
  protected ObjectSchemaLink delegateSchema = null;

  @Override
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
      throws UamsOperationException {
    String name = props.getString(PN_DELEGATE_SCHEMA, null);
    if (name == null) {
      throw new UamsConfigurationException("Not configured: "+ PN_DELEGATE_SCHEMA);
    }
    try {
      // The named class needs a public no-argument constructor. A missing class, a failing
      // constructor, or a class that is not an ObjectSchemaLink is caught and reported as a
      // UamsOperationException carrying the nested message.
      delegateSchema = (ObjectSchemaLink) Class.forName(name).newInstance();
    } catch (Exception e) {
      throw new UamsOperationException(UamsException.getNestedMessage(e));
    }
  }

  // delegate methods
  @Override
  public void addObject(Object session, Connection con, UamsObject obj,
      int dupcode) throws UamsException {
    // The session is dropped; the delegate receives only the connection, the object and dupcode.
    delegateSchema.addObject(con, obj, dupcode);
  }

  @Override
  public Object getObject(Object session, Connection con, String name)
      throws UamsException {
    return delegateSchema.getObject(con, name);
  }

  @Override
  public void setObject(Object session, Connection con, UamsObject obj)
      throws UamsException {
    delegateSchema.setObject(con, obj);
  }

  @Override
  public void deleteObject(Object session, Connection con, String name)
      throws UamsException {
    delegateSchema.deleteObject(con, name);
  }

  @Override
  public UamsEnumeration enumObjects(Object session, Connection con,
      String filter, long max) throws UamsException {
    return delegateSchema.enumObjects(con, filter, max);
  }
 
  @Override
  public Vector getObjectsNames(Object session, Connection con, String filter, long max) throws UamsException{
    throw new UamsNotImplementedException("Get Objects Names does not supported.");
  }
}
