/*
 * Log service with a fixed twelve-field layout, writing to the table named by the system property
 * log.jdbc.table.name through the shared audit pool. The constructor does all the setup; if any
 * step throws, the stack trace is printed and init is never reached.
 */
package mellano.uamsimpl.server.log.jdbc;

import mellano.uams.UamsSystem;
import mellano.uamsimpl.server.log.LogFormatterFactoryImpl;
import mellano.uamsimpl.server.log.WriterLogService;
import mellano.uamsimpl.shared.utils.JDBCConnectionPool;

import java.util.Properties;

public class JdbcLogService extends WriterLogService {

	public static String BASE_NAME = "log.jdbc";
	public static String PN_DB_LOG_TABLE = BASE_NAME + ".table.name";

	/**
	 * Field order sets the column order after the partition column, since JdbcWriter inserts by
	 * position; twelve fields give thirteen placeholders. Field initializers run before the
	 * constructor body, so the array exists when init uses it.
	 */
	JdbcEntryInfo[] si = {								
			new JdbcEntryInfo("date", JdbcEntryInfo.TIMESTAMP),							
			new JdbcEntryInfo("s-bundle", JdbcEntryInfo.STRING),
			new JdbcEntryInfo("s-eventid", JdbcEntryInfo.INT),
			new JdbcEntryInfo("s-severity", JdbcEntryInfo.INT),
			new JdbcEntryInfo("s-facility", JdbcEntryInfo.INT),
			new JdbcEntryInfo("s-host", JdbcEntryInfo.STRING),
			new JdbcEntryInfo("s-process", JdbcEntryInfo.STRING),
			new JdbcEntryInfo("s-system", JdbcEntryInfo.STRING),
			new JdbcEntryInfo("s-sessionid", JdbcEntryInfo.STRING),
			new JdbcEntryInfo("c-uid", JdbcEntryInfo.STRING),
			new JdbcEntryInfo("cs-user", JdbcEntryInfo.STRING),
			new JdbcEntryInfo("cs-data", JdbcEntryInfo.STRING)
	};

	public JdbcLogService(){
	try {

		String dbTable
		= UamsSystem.getProperty(PN_DB_LOG_TABLE, "");

		Properties p = new Properties();
		p.setProperty(JdbcWriter.TABLE, dbTable);
		// First use triggers AuditJdbcPool's static setup from the system properties.
		JDBCConnectionPool jcp = AuditJdbcPool.getPool();
		jcp.createConnections();	// Create connections eagerly

		p.put(JdbcWriter.JDBC_POOL, jcp);

		init(new JdbcWriter(p, si),
				new LogFormatterFactoryImpl(BASE_NAME), null);

	} catch (Exception e){
		e.printStackTrace();
	}

	}
}
