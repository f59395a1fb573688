package mellano.uamsimpl.server.ejb.wl7.util;

import mellano.uams.UamsVerificationException;
import mellano.uamsimpl.shared.obj.impl.resource.UamsEjbResourceSpec;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import weblogic.security.spi.Resource;

//=========================================================
public class UamsEjbWL7ResourceSpec extends UamsEjbResourceSpec
{
  //---------------------------------------------------------
  public static final String EJB_TYPE = "<ejb>";
  public static final String MODULE_NAME_KEY = "module";
  public static final String EJB_NAME_KEY = "ejb";
  public static final String METHOD_NAME_KEY = "method";

  //---------------------------------------------------------
  public UamsEjbWL7ResourceSpec(Resource res) throws UamsVerificationException {

    // Fields start null; any of module, EJB name or method whose key is absent from the resource
    // stays null.
    super(null,null,null);

    //Check the resource type. We can process only 'EJB' resources
    if(!res.getType().equals(EJB_TYPE)) {
      UamsVerificationException systemEx = new UamsVerificationException(1400001);
      DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_CONNECTIVITY,systemEx);
      throw systemEx;
    }

    //EJB resource takes over the id of the Weblogic resource
    this.id = res.getID();

    //Extract specific keys from the resource; these keys
    //represent EJB name, its module name and
    //EJB method name (optional)
    String[] keys = res.getKeys();
    String[] vals = res.getValues();

    String k=null;
    for( int i=0; i<keys.length; i++ ) {
      k=keys[i];
      // Keys match regardless of case. The bound on vals skips a key with no value rather than
      // throwing, and a repeated key keeps its last value.
      if(k.equalsIgnoreCase(MODULE_NAME_KEY) && i<vals.length) {
        this.moduleName = vals[i];
      }
      if(k.equalsIgnoreCase(EJB_NAME_KEY) && i<vals.length) {
        this.ejbName = vals[i];
      }
      if(k.equalsIgnoreCase(METHOD_NAME_KEY) && i<vals.length) {
        this.method = vals[i];
      }
    }
    DebugLog.log(
      UamsLog.S_UAMS_DEBUG,
      UamsLog.F_UAMS_CONNECTIVITY,
      "EJB resource specification created. ID: " +
      this.id + ", module: "+ this.moduleName +
      ", name: "+this.ejbName+
      ", method: "+this.method );
  }
}
