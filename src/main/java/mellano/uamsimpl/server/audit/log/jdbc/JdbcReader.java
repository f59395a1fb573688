/*
 * Reads log events from one database table and returns them as an enumeration. init resolves the
 * storage config, table name, connection pool, filter name map and mandatory-column positions.
 * read builds a select, adding a where clause translated from the filter, and takes a pooled
 * connection. For each row it builds an event from the mandatory columns, then fills the
 * bundle-specific attributes according to the storage field types. The connection always goes back
 * to the pool, and it is marked for removal on some SQL errors.
 */
package mellano.uamsimpl.server.audit.log.jdbc;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogEventImpl;
import mellano.uams.log.UamsLogEventInfo;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.audit.log.LogReader;
import mellano.uamsimpl.server.log.LogStorageConfig;
import mellano.uamsimpl.server.log.jdbc.JdbcEntryInfo;
import mellano.uamsimpl.shared.filter.HashSymbolTable;
import mellano.uamsimpl.shared.filter.SQLFilterParser;
import mellano.uamsimpl.shared.utils.JDBCConnectionPool;
import mellano.uamsimpl.shared.utils.ResourcePool;
import mellano.uamsimpl.shared.utils.UamsArrayEnumeration;
import mellano.uamsimpl.shared.utils.UamsInitializable;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
* The jdbc implementation of the <a href="doc-files/LogReader.html">LogReader</a>,
* which reads log events from a database table.
*/
public class JdbcReader implements LogReader, UamsInitializable {
    public static String PN_TABLE = "table.name";
    public static String PN_JDBC_POOL = "jdbc.pool";
    public static String PN_NAME_MAP = "name.map";

    /**
     * Property name for the log storage configuration.
     * It is used to describe the way the events are logged
     * and which fields they use.
     */
    public final static String PN_STORAGE_CONFIG = "storage.config";

    protected LogStorageConfig config = null;

    /**
     * Storage field descriptions indexed by attribute position; the type of each entry selects the
     * ResultSet getter in read.
     */
    JdbcEntryInfo[] m_storageInfo;
    String name_map;
    /**
     * Zero-based column positions of the mandatory event fields, addressed from the end of the
     * array in read.
     */
    int[] mandatoryAttrPoss = null;
    private JDBCConnectionPool m_conP = null;
    private String tblname;

    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
      String name = props.getString(PN_STORAGE_CONFIG, null);

      if (name == null) {
        throw new UamsConfigurationException("Not configured : " + PN_STORAGE_CONFIG);
      }

      config = (LogStorageConfig) ctx.lookup(name);
      if (config == null) {
        throw new UamsConfigurationException("JDBC storage config " + name + " was not found.");
      }

      String temp = props.getString(PN_TABLE, null);
      if (temp == null) {
        throw new UamsConfigurationException("Not configured : " + PN_TABLE);
      }
      tblname = temp.trim();

      // look up the connection pool for the storage
      temp = props.getString(PN_JDBC_POOL, null);
      if (temp == null) {
        throw new UamsConfigurationException("Not configured : " + PN_JDBC_POOL);
      }
      m_conP = (JDBCConnectionPool) ctx.lookup(temp);
      if (m_conP == null) {
        throw new UamsConfigurationException("Not found service " + temp);
      }
      // Defaults to an empty map when unset; it is handed to the filter parser as its symbol
      // table.
      name_map = props.getString(PN_NAME_MAP, "");

      // initialize the storage info
      m_storageInfo = (mellano.uamsimpl.server.log.jdbc.JdbcEntryInfo[]) config.getStorageFields();
      if (m_storageInfo == null) {
        throw new UamsConfigurationException("Can not create JdbcReader with null storage info.");
      }
      mandatoryAttrPoss = config.getMandatoryAttrPosMap();
      // read indexes from length-1 down to length-10, so fewer than ten entries would fall outside
      // the array.
      if ((mandatoryAttrPoss == null) || (mandatoryAttrPoss.length < 10)) {
        throw new UamsConfigurationException("Log storage info does not define the mandatory attributes to positions mapping.");
      }
    }

    /**
     * Returns events matching the filter, up to max of them, or all matching rows when max is zero
     * or negative.
     */
    public UamsEnumeration read(String filter, long max) throws UamsOperationException {
      Connection con=null;
      PreparedStatement ps=null;
      ArrayList result = new ArrayList();

      String m_statementStr = "select * from " + tblname;
      boolean loop = true;
      long count = 0;
      boolean deleteResource = false;

      // A null filter reads the whole table; a filter the parser rejects becomes a
      // UamsOperationException.
      if (filter != null) {
        SQLFilterParser parser = new SQLFilterParser(new HashSymbolTable(name_map));
        try {
          String temp = parser.convert(filter);
          m_statementStr += " where " + temp;
        }
        catch (UamsIllegalArgumentException e) {
          throw new UamsOperationException(UamsException.getNestedMessage(e));
        }
      }

      try {
        con = (Connection) m_conP.getIndividualResource();
        ps = con.prepareStatement(m_statementStr);
        ResultSet res = ps.executeQuery();
        // The limit check runs after res.next(), so max=3 gives count 1, 2, 3, sets loop false on
        // the third row, adds that row's event, then stops on the next test, giving exactly three
        // events.
        while (res.next() && loop) {
          if (max > 0) {
            count++;
            if (count >= max) {
              loop = false;
            }
          }
          // Positions are zero-based and JDBC columns start at 1, hence +1; with ten entries this
          // reads index 7.
          String bundleName = res.getString(mandatoryAttrPoss[mandatoryAttrPoss.length - 3] + 1);
          UamsLogEventBundle bundle = UamsLogEventBundle.getBundle(bundleName);
          // The bundle named in the row selects which attribute-to-position map applies to the
          // extra attributes.
          int[] attrMap = (int[]) config.getAttrToPosMap().get(bundle);

          UamsLogEvent event = null;
          int event_id = res.getInt(mandatoryAttrPoss[mandatoryAttrPoss.length - 2] + 1);
          int sev = res.getInt(mandatoryAttrPoss[mandatoryAttrPoss.length - 4] + 1);
          int fac = res.getInt(mandatoryAttrPoss[mandatoryAttrPoss.length - 5] + 1);
          long timestamp = res.getLong(mandatoryAttrPoss[mandatoryAttrPoss.length - 1] + 1);
          String host = res.getString(mandatoryAttrPoss[mandatoryAttrPoss.length - 7] + 1);
          String process = res.getString(mandatoryAttrPoss[mandatoryAttrPoss.length - 8] + 1);
          String system = res.getString(mandatoryAttrPoss[mandatoryAttrPoss.length - 9] + 1);
          String user = res.getString(mandatoryAttrPoss[mandatoryAttrPoss.length - 6] + 1);
          String ticket = res.getString(mandatoryAttrPoss[mandatoryAttrPoss.length - 10] + 1);
          event = new UamsLogEventImpl(event_id,
                                       bundle,
                                       timestamp,
                                       user,
                                       ticket,
                                       sev,
                                       fac,
                                       system,
                                       host,
                                       process);

         UamsLogEventInfo info = bundle.getEventInfo(event_id);
         // Walks the attribute ids set in the event's mask, starting from -1 and ending when
         // nextAttrId returns -1.
         int attrId = UamsLogEventBundle.nextAttrId(info.attrMask, -1);
         while (attrId != -1) {
           int pos = attrMap[attrId];
           // An extra attribute at storage position pos is read from column pos+2, so position 0
           // maps to column 2.
           final int shift = 2;
           // A negative position means the attribute is not stored in a column, so it is skipped.
           if (pos < 0) {
             attrId = UamsLogEventBundle.nextAttrId(info.attrMask, attrId);
             continue;
           }
           try {
             // The storage type code picks the getter; unlisted codes fall to default and leave
             // the attribute unset.
             switch (m_storageInfo[pos].getType()) {
                 case 10: {
                     int itemp = res.getInt(pos + shift);
                     // wasNull keeps SQL NULL columns from being set as zero or null values on the
                     // event.
                     if (!res.wasNull()) {
                         event.setInt(attrId, itemp);
                     }
                     break;
                 }
                 case 11: {
                     long ltemp = res.getLong(pos + shift);
                     if (!res.wasNull()) {
                         event.setLong(attrId, ltemp);
                     }
                     break;
                 }
                 case 8: {
                     double dtemp = res.getDouble(pos + shift);
                     if (!res.wasNull()) {
                         event.setDouble(attrId, dtemp);
                     }
                     break;
                 }
                 case 14: {
                     String stemp = res.getString(pos + shift);
                     if (!res.wasNull()) {
                         event.setString(attrId, stemp);
                     }
                     break;
                 }
                 // Date and timestamp columns are stored on the event as milliseconds through
                 // setLong.
                 case 7: {
                     Date ddtemp = res.getDate(pos + shift);
                     if (!res.wasNull()) {
                         event.setLong(attrId, ddtemp.getTime());
                     }
                     break;
                 }
                 case 16: {
                     Timestamp ttemp = res.getTimestamp(pos + shift);
                     if (!res.wasNull()) {
                         event.setLong(attrId, ttemp.getTime());
                     }
                     break;
                 }
                 case 6: {
                     byte[] btemp = res.getBytes(pos + shift);
                     if (!res.wasNull()) {
                         event.setByteArray(attrId, btemp);
                     }
                     break;
                 }
                 case 12: {
                     Object otemp = res.getObject(pos + shift);
                     if (!res.wasNull()) {
                         event.setObject(attrId, otemp);
                     }
                     break;
                 }
                 default:
             }
           }
           catch (UamsIllegalArgumentException e) {
             // A value the event rejects is logged and skipped; the rest of the row is still read.
             DebugLog.log("N/A", "Illegal argument for event " + event.getEventID() + " at position " + pos);
           }
           attrId = UamsLogEventBundle.nextAttrId(info.attrMask, attrId);
         }
         result.add(event);
        }
      }
      catch (SQLException se) {
        String msg = UamsException.getNestedMessage("SQL error while reading events: ", se);
        DebugLog.log("N/A", "Failed to read events: " + msg);
        // When the pool's error-code check matches, the connection is flagged so the finally block
        // discards it rather than reusing it, and the error is thrown with code 5; otherwise it is
        // thrown with code 2.
        if (ResourcePool.checkErrorCode(se)) {
            deleteResource = true;
            throw new UamsOperationException(5, tblname + ":"+msg);
        }
        else
            throw new UamsOperationException(2, tblname + ":"+msg);
      }
      catch (Exception e) {
        String msg = UamsException.getNestedMessage(e);
        DebugLog.log("N/A", "Failed to read events: " + msg);
        throw new UamsOperationException(msg);
      }
      finally {
        // Closing errors are ignored so that the connection release below still runs.
        if (ps != null) {
            try { ps.close(); }
            catch(Exception ex) {}
        }
        if (con != null) {
          m_conP.releaseResource(con, deleteResource);
        }
      }
      // The events are returned in the order the query produced the rows.
      return new UamsArrayEnumeration(result.toArray());
    }
}
