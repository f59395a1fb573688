-- Tables of the older RdbmsManagerImpl's default links (rdbms.UserObjectSchemaLink and
-- RoleObjectSchemaLink over DefObjectSchemaLink): name, length and the serialized object.
CREATE TABLE IF NOT EXISTS UAMS_OLD_USERS (
  name VARCHAR(255) NOT NULL PRIMARY KEY,
  length INT,
  info LONGBLOB
);

CREATE TABLE IF NOT EXISTS UAMS_OLD_ROLES (
  name VARCHAR(255) NOT NULL PRIMARY KEY,
  length INT,
  info LONGBLOB
);
