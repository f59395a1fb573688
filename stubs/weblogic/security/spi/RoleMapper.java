// Stand-in for WebLogic's weblogic.security.spi.RoleMapper (maps a subject to its roles on a resource); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

import java.util.Map;

import javax.security.auth.Subject;

import weblogic.security.service.ContextHandler;

public interface RoleMapper {
	Map getRoles(Subject subject, Resource resource, ContextHandler handler);
}
