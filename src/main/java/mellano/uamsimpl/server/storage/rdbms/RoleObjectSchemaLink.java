package mellano.uamsimpl.server.storage.rdbms;

/**
 * Default role link of RdbmsManagerImpl: roles serialized into the (name, length, info) table
 * UAMS_OLD_ROLES (conf/sql/uams_old_storage.sql).
 */
public class RoleObjectSchemaLink extends DefObjectSchemaLink {

	public RoleObjectSchemaLink() {
		super("UAMS_OLD_ROLES");
	}
}
