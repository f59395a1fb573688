-- Module contexts read at boot when mellano.uams.config.type=1 (UamsMContextRdbmsStorage:
-- "select length, info from uams_modules"): one row per module, info a serialized UamsModuleContext.
CREATE TABLE IF NOT EXISTS uams_modules (
  name VARCHAR(255) NOT NULL PRIMARY KEY,
  length INT,
  info LONGBLOB
);
