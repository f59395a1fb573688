/*
 * Supplies the namespace type code to the inherited object logging and reports no attribute
 * history, so every namespace event carries 0.
 */
package mellano.uamsimpl.server.obj.storage.log;

import mellano.uams.UamsObject;

public class LogNamespaceHandler extends LogObjectHandlerImpl {

  //object type of the handler
  public static final String NAMESPACE_OBJECT_TYPE = "NS";

  //constructor
  public LogNamespaceHandler() {
  }

  public long bringHistory(UamsObject newObject, UamsObject oldObject) {
    return 0;
  }

  public void setObjectType() {
    objectType = NAMESPACE_OBJECT_TYPE;
  }
}
