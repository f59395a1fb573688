package mellano.uamsimpl.shared.utils.trace;

import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;

/*
 * This class extends UamsAbstractModule by adding the feaure of tracing
 * 
 */
public abstract class UamsTraceModule extends UamsAbstractModule {
  
  public static final String PN_TRACE = "trace";
  public static final boolean DEFAULT_TRACE = false;  //No tracing by default
  
  protected boolean toTrace = false;
  
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
    super.init(ctx, props);
    toTrace = props.getBoolean(PN_TRACE, DEFAULT_TRACE);
  }

}
