/*
 * Adds to the policy operational context the user, resource and policy object managers, the ticket
 * attribute helper, the session control service, a property set with its setter, and a flag
 * telling whether authorization tracing is on.
 */
package mellano.uamsimpl.shared.authz.policy;

import mellano.uams.UamsProperties;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.storage.UamsObjectManager;
import mellano.uams.ticket.UamsTicketAttrHelper;

/**
 * Policy context with the further services the server side authorization offers its rules.
 */
public interface UamsExtendedPolicyContext extends UamsPolicyOperationalContext
{
    public UamsObjectManager getUserManagerService();

    public UamsObjectManager getResourceManagerService();

    public UamsObjectManager getPolicyManagerService();

    public UamsTicketAttrHelper getUamsTicketAttrHelper();

    public UamsProperties getProperties();

    public void setProperties(UamsProperties props);

    public UamsSessionCtrlService getSessionService();

    public boolean isInAuthzTrace();
}
