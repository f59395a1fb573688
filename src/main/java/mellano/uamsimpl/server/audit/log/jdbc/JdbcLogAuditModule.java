/*
 * Exposes JDBC-stored log events as a UAMS audit service. init builds a JdbcReader from the module
 * properties. createService returns the tracing service, whose getAuditEvents logs entry and exit
 * at debug level around the base call, and the base call hands the filter and limit to the reader.
 * init must run before any read, because the reader only exists between init and terminate.
 */
package mellano.uamsimpl.server.audit.log.jdbc;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.audit.UamsAuditService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

/**
* This module implements the UAMS Log Audit Service by reading the
* log events through a <a href="doc-files/LogReader.html">JdbcReader</a>.
*/
public class JdbcLogAuditModule extends UamsAbstractModule {

  /**
   * Shared by every service instance this module creates, since the inner service classes read it
   * through the enclosing module.
   */
  protected JdbcReader reader = null;

  public UamsModuleDescriptor introduce() {
    return null;
  }

  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
    super.init(ctx, props);
    reader = new JdbcReader();
    reader.init(ctx, props);
  }

  public void terminate() throws UamsOperationException {
    super.terminate();
    reader = null;
  }

  /**
   * The tracing subclass is returned, so every read goes through the debug-logging wrapper.
   */
  protected UamsService createService() throws UamsOperationException {
    return new TraceUamsJdbcLogAudit();
  }

  protected class UamsJdbcLogAudit implements UamsAuditService {
    public UamsEnumeration getAuditEvents(Object session, String filter, long max) throws UamsSecurityException, UamsOperationException {
      // The session argument is not used, so the result depends only on the filter and the limit.
      return reader.read(filter, max);
    }
    protected UamsJdbcLogAudit() {
    }
  };

  /**
   * Wraps the base read with debug entry and exit records, built only when that debug level is
   * enabled.
   */
  protected class TraceUamsJdbcLogAudit extends UamsJdbcLogAudit {
    protected TraceUamsJdbcLogAudit() {
    }
    public UamsEnumeration getAuditEvents(Object session, String filter, long max) throws UamsSecurityException, UamsOperationException {
      if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUDIT_SERVICE) ) {
        Hashtable params = new Hashtable();
        // Nulls are replaced by the string "null" because a Hashtable rejects null values.
        params.put("session", (session == null ? "null" : session));
        params.put("filter", (filter == null ? "null" : filter));
        params.put("max", new Long(max));
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUDIT_SERVICE, "method entry", params);
      }
      UamsEnumeration returnObject = super.getAuditEvents(session, filter, max);
      if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUDIT_SERVICE) ) {
        Hashtable params = new Hashtable();
        params.put("returnObject", (returnObject == null ? "null" : returnObject));
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUDIT_SERVICE, "method exit", params);
      }
      return returnObject;
    }
  };
}
