/*
 * This step handles a login in which the password field carries a token to decode through the
 * SiteMinder agent, not a plain password. It reuses the parent's init and terminate, so it shares
 * the parent's agent, InitDef and m_initSucceeded flag. login decodes the token, takes the session
 * spec and id from the decoded attributes, and then logs the session in again with them. Every
 * failure returns status 3 with an explanatory operation exception.
 */
package mellano.uamsimpl.server.login.step.auth;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;

import netegrity.siteminder.javaagent.Attribute;
import netegrity.siteminder.javaagent.AttributeList;
import netegrity.siteminder.javaagent.RealmDef;
import netegrity.siteminder.javaagent.ResourceContextDef;
import netegrity.siteminder.javaagent.SessionDef;
import netegrity.siteminder.javaagent.TokenDescriptor;
import netegrity.siteminder.javaagent.UserCredentials;

public class SiteMinder5AuthStepModule extends SiteMinderAuthStepModule {

    public SiteMinder5AuthStepModule() {}

    /**
     * This is the initialization routine that sets up the agent API and fetches
     * parameters from the configuration properties.
     *
     * @throws UamsOperationException
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        // Nothing is added to the parent's setup. An agent init that fails there is retried by
        // login.
        super.init(ctx, props);
    }

    protected UamsService createService() {
        return new SiteMinder5AuthStep();
    }

    protected class SiteMinder5AuthStep extends AbstractStep {
        protected SiteMinder5AuthStep() {
        }

        public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {

            int result = 0;

            // If init's agent start failed, each login tries it again with the stored InitDef.
            // Once a call returns 0, the shared flag stops further retries.
            if (!m_initSucceeded) {
                result = agentAPI.init(initDef);
                if (result != 0) {
                    return new SPResponse(setStatus(ctx, 3),
                            new UamsOperationException("Cannot establish connection to SiteMinder Server."));
                }
                m_initSucceeded = true;
            }

            SessionDef ssd = new SessionDef();
            // The session starts from the login name and the credential text. Each is replaced
            // below when the decoded token carries the matching attribute.
            ssd.id = data.getName();
            if (!(data.getCredential() instanceof UamsPasswordCredential)) {
                return new SPResponse(setStatus(ctx, 3),
                        new UamsOperationException("Login requires a password credential."));
            }
            ssd.spec = ((UamsPasswordCredential) data.getCredential()).getPassword();

            AttributeList al = new AttributeList();

            // The credential text is decoded as a token, and the decoded attributes fill al. The
            // same list is later passed to login.
            result = agentAPI.decodeSSOToken(ssd.spec, new TokenDescriptor(1, false), al, false, null);

            if (result != 0) {

                // Codes other than the three listed keep the generic text. For example, -7 gives
                // "unexpected return status -7 returned."
                String resultString = "unexpected return status " + result + " returned.";

                if (result == -1) {
                    resultString = "The token was not decoded.";
                } else if (result == -3) {
                    resultString = "There was no connection to the Policy Server.";
                } else if (result == -55) {
                    resultString = "The attribute list is invalid.";
                }

                return new SPResponse(setStatus(ctx, 3),
                        new UamsOperationException("Call to agentAPI.decodeSSOToken failed: " + resultString));
            }

            // Attribute 209 replaces the session spec and attribute 205 replaces the session id.
            // Each value drops its final character, so a four-character value keeps its first
            // three. If an attribute appears twice, the later one wins. If it is absent, the
            // earlier name or token stays.
            for (int i=0;i<al.getAttributeCount();i++) {
                Attribute at = al.getAttributeAt(i);
                String str = new String(at.value);
                if (at.id == 209) {
                    ssd.spec = str.substring(0, str.length()-1);
                }
                if (at.id == 205) {
                    ssd.id = str.substring(0, str.length()-1);
                }
            }

            // The resource context, realm and user credentials are empty, so the session def and
            // the decoded attribute list carry all the input.
            result = agentAPI.login("", new ResourceContextDef("", "", "", ""),
                                    new RealmDef(), new UserCredentials("", ""),
                                    ssd, al);

            // Only 1 counts as success, so 2 and 3 fail too. The listed codes get a short label in
            // the message, and any other code keeps the generic text.
            if (result != 1) {

                String resultString = "unexpected return status " + result + " returned.";

                if (result == 2) {
                    resultString = "NO";
                } else if (result == 3) {
                    resultString = "CHALLENGE";
                } else if (result == -3) {
                    resultString = "NOCONNECTION";
                } else if (result == -2) {
                    resultString = "TIMEOUT";
                } else if (result == -1) {
                    resultString = "FAILURE";
                } else if (result == -50) {
                    resultString = "INVALID_RESCTXDEF";
                } else if (result == -51) {
                    resultString = "INVALID_REALMDEF";
                } else if (result == -52) {
                    resultString = "INVALID_USERCREDS";
                } else if (result == -53) {
                    resultString = "INVALID_SESSIONDEF";
                } else if (result == -55) {
                    resultString = "INVALID_ATTRLIST";
                }

                return new SPResponse(setStatus(ctx, 3),
                        new UamsOperationException("Session re-login failed with SiteMinder Server. It returned " + resultString + "."));
            }
            return new SPResponse(ctx, null);
        }
    }
}
