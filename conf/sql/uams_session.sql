-- Session tables of the RDBMS session storages (MariaDB / db.type=MySql), from the code's SQL.
-- UAMS_SESSION: BaseRdbmsSessionStorageModule, RdbmsSessionReconnManagerModule,
-- AsyncBaseRdbmsSessionStorageModule and RdbmsSessionStorage. Inserts carry no column list,
-- so the column order matters. IDLE is the last-touch time and EXPIRATION the expiry, both in ms.
CREATE TABLE IF NOT EXISTS UAMS_SESSION (
  UAMS_SID VARCHAR(255) NOT NULL PRIMARY KEY,
  UAMS_UID VARCHAR(255),
  IDLE BIGINT,
  EXPIRATION BIGINT,
  CLIENT_HOST VARCHAR(255),
  ACCESS_HOST VARCHAR(255),
  LOG_SID VARCHAR(16),
  SESSION_OBJ LONGBLOB
);

-- The older "V8" two-table schema of V8BaseRdbmsSessionStorageModule (prefix SEC_).
CREATE TABLE IF NOT EXISTS SEC_SESSION (
  SESSION_ID VARCHAR(255) NOT NULL PRIMARY KEY,
  USER_ID VARCHAR(255),
  EXPIRATION BIGINT,
  CLIENT_HOST VARCHAR(255),
  ACCESS_HOST VARCHAR(255),
  STATUS VARCHAR(16),
  SER_DATA LONGBLOB
);

CREATE TABLE IF NOT EXISTS SEC_SESSION_IDLE (
  SESSION_ID VARCHAR(255) NOT NULL PRIMARY KEY,
  IDLE BIGINT,
  REPLICATED VARCHAR(8)
);
