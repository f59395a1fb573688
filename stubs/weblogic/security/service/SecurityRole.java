// Stand-in for WebLogic's weblogic.security.service.SecurityRole (a role a role mapper grants);
// WebLogic is not served. Members the project calls only.
package weblogic.security.service;

public interface SecurityRole {
	String getName();

	String getDescription();
}
