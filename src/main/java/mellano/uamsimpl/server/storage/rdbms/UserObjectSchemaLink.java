package mellano.uamsimpl.server.storage.rdbms;

/**
 * Default user link of RdbmsManagerImpl: users serialized into the (name, length, info) table
 * UAMS_OLD_USERS (conf/sql/uams_old_storage.sql).
 */
public class UserObjectSchemaLink extends DefObjectSchemaLink {

	public UserObjectSchemaLink() {
		super("UAMS_OLD_USERS");
	}
}
