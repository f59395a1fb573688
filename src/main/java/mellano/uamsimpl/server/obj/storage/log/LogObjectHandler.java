/*
 * Audit contract for object storage operations. Each of the six operations (add, remove, get, set,
 * get objects, get names) has a success method and a failure method. Each failure method adds a
 * reason object to the success method's arguments. Every method gets the caller's session object.
 */
package mellano.uamsimpl.server.obj.storage.log;

import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;

/**
 * Reports the audit events of one object type for LogObjectManagerModule.
 */
public interface LogObjectHandler {
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException;

  public void logAddObjectSuccess(Object session, UamsObject object) throws UamsOperationException;

  public void logAddObjectFailure(Object session, UamsObject object, Object reason) throws UamsOperationException;

  public void logRemoveObjectSuccess(Object session, String name) throws UamsOperationException;

  public void logRemoveObjectFailure(Object session, String name, Object reason) throws UamsOperationException;

  public void logGetObjectSuccess(Object session, String name) throws UamsOperationException;

  public void logGetObjectFailure(Object session, String name, Object reason) throws UamsOperationException;

  /**
   * Set events carry both the new object and the one it replaced.
   */
  public void logSetObjectSuccess(Object session, UamsObject newObject, UamsObject oldObject) throws UamsOperationException;

  public void logSetObjectFailure(Object session, UamsObject newObject, UamsObject oldObject, Object reason) throws UamsOperationException;

  /**
   * Query events record the filter and max the query was made with, not its results.
   */
  public void logGetObjectsSuccess(Object session, String filter, long max) throws UamsOperationException;

  public void logGetObjectsFailure(Object session, String filter, long max, Object reason) throws UamsOperationException;

  public void logGetNamesSuccess(Object session, String filter, long max) throws UamsOperationException;

  public void logGetNamesFailure(Object session, String filter, long max, Object reason) throws UamsOperationException;
}
