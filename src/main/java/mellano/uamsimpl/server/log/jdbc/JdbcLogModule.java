/*
 * Module that writes log events to a database table through JdbcWriter. init reads the table name,
 * looks up a LogStorageConfig service for the field definitions and a pool service by name, then
 * initializes the module's service with a writer and a formatter factory built from the config's
 * position-to-attribute map. createService supplies a TraceJdbcLogService, which wraps each
 * reportEvent with debug entry and exit records.
 */
package mellano.uamsimpl.server.log.jdbc;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModule;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.log.LogFormatterFactoryImpl;
import mellano.uamsimpl.server.log.LogStorageConfig;
import mellano.uamsimpl.server.log.WriterLogService;
import mellano.uamsimpl.server.storage.rdbms.JDBCObjectPool;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.Properties;

public class JdbcLogModule extends UamsAbstractModule
					   implements UamsModule {

	public static final String PN_DB_LOG_TABLE = "table.name";
	public static final String PN_JDBC_POOL_CLASS = "jdbc.pool";	
	public static final String PN_STORAGE_CONFIG = "storage.config";

	protected LogStorageConfig config = null;

	@Override
	public void init(UamsModuleManagmentContext ctx,
			UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx, props);

		// Every failure, including the configuration errors thrown below, is printed and
		// rethrown, so init does not report success without an initialized service.
		try {
			String dbTable = props.getString(PN_DB_LOG_TABLE, null); 
			if (dbTable == null){
				throw new UamsConfigurationException("From JdbcLogModule: Tablename not defined");
			}
			
			String name = props.getString(PN_STORAGE_CONFIG, null);
			if (name == null)
				throw new UamsConfigurationException("Not configured : storage.config");

			// The cast to JdbcEntryInfo[] below needs the config's field array to have that
			// runtime type, as JdbcLogStorageConfig creates it.
			config = (LogStorageConfig)ctx.lookup(name);
			if (config == null)
				throw new UamsConfigurationException("JDBC storage config " +name+ " was not found.");

			Properties p = new Properties();
			p.setProperty(JdbcWriter.TABLE, dbTable);
			JDBCObjectPool jcp = (JDBCObjectPool)ctx.lookup(props.getString(PN_JDBC_POOL_CLASS, null));
			// JdbcLogService in the cast below is the member class declared in this module, which
			// hides the top-level JdbcLogService of the same package; the cast succeeds only when
			// m_service is an instance of that member class, such as the TraceJdbcLogService from
			// createService.
			p.put(JdbcWriter.JDBC_POOL, jcp);
			((JdbcLogService)m_service).init(new JdbcWriter(p,
					(JdbcEntryInfo[])config.getStorageFields()),
					new LogFormatterFactoryImpl("JDBC",
							config.getPosToAttrMap()), null);
		} catch (Exception e){
			e.printStackTrace();
			// Configuration errors keep their own type; anything else is wrapped with its cause.
			if (e instanceof UamsOperationException)
				throw (UamsOperationException)e;
			throw new UamsOperationException("JdbcLogModule initialization failed", e);
		}
	}

	@Override
	public void terminate() throws UamsOperationException {
		super.terminate();
		// Cleared after the superclass terminates; a new init has to look up the config again.
		config = null;
	}

	@Override
	protected UamsService createService() throws UamsOperationException {
		return new TraceJdbcLogService();
	}

	/**
	 * Unrelated to the top-level JdbcLogService despite the name: an empty WriterLogService
	 * subclass, so none of that class's constructor setup runs.
	 */
	public class JdbcLogService extends WriterLogService{}

	protected class TraceJdbcLogService extends JdbcLogService {
		protected TraceJdbcLogService(){}

		@Override
		public void reportEvent(UamsLogEvent event)
		throws UamsIllegalArgumentException, UamsOperationException {
			// The check avoids building the parameter table when debug audit logging is off; a
			// null event is stored as the string "null" because Hashtable rejects null values.
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUDIT_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("event", ((event == null) ? "null" : event));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUDIT_SERVICE, "method entry",
						params);
			}
			super.reportEvent(event);
			// Reached only when the superclass call returns normally, so an exception gets no exit
			// record.
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUDIT_SERVICE)) {
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUDIT_SERVICE, "method exit",
						params);
			}
		}

	}
}
