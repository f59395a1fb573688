-- Log tables for MariaDB (db.type=MySql), written from the log code's SQL.
-- JdbcWriter inserts "insert into <table> values(?, ...)" with no column list: column 1 is the
-- partition (GMT month 0-11), then one column per configured field, in field order. A TIMESTAMP
-- field is bound as milliseconds (setLong), so it is a BIGINT column.

-- JdbcLogService (log.jdbc.table.name) writes its fixed layout date, s-bundle, s-eventid,
-- s-severity, s-facility, s-host, s-process, s-system, s-sessionid, c-uid, cs-user, cs-data; the
-- JdbcLogModule / JdbcLogAuditModule tests configure the same fields (cs-user as USER_ID).
DROP TABLE IF EXISTS uams_log;
CREATE TABLE uams_log (
  log_partition INT NOT NULL,
  log_date BIGINT,
  bundle VARCHAR(255),
  event_id INT,
  severity INT,
  facility INT,
  host VARCHAR(255),
  process VARCHAR(255),
  system_name VARCHAR(255),
  session_id VARCHAR(255),
  uid_name VARCHAR(255),
  user_name VARCHAR(255),
  event_data TEXT
);

-- LogGlobalFilterDBImpl (log.filter.global.filter_table): "SELECT isLoggable FROM
-- uams_log_event_filter WHERE Event_Id=?", Event_Id = <bundle class>.<event name>.
DROP TABLE IF EXISTS uams_log_event_filter;
CREATE TABLE uams_log_event_filter (
  Event_Id VARCHAR(255) NOT NULL PRIMARY KEY,
  isLoggable SMALLINT NOT NULL
);
