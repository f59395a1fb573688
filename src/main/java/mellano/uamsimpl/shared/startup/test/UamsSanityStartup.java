/*
 * Seeds the UAMS store with fixed regression-test data: an optional test environment, three roles,
 * role-rule policies on GUI, URL and crypto resources, extra rules on existing EJB method
 * policies, and a set of test users. All work happens in onStartup, which gets the data manager
 * from the startup properties and looks up each object type's id. Most objects are created by the
 * same three steps: build it with newObject, remove any stored copy with that name, then add it.
 * This makes the seeding repeatable across restarts. Roles and policies are stored before the
 * users and resources that refer to them by name.
 */
package mellano.uamsimpl.shared.startup.test;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsRole;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uams.authz.policy.UamsRulePolicy;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.authz.policy.rule.UamsInputFieldRule;
import mellano.uamsimpl.shared.authz.policy.rule.UamsInputMethodRule;
import mellano.uamsimpl.shared.authz.policy.rule.UamsInputObjectRule;
import mellano.uamsimpl.shared.authz.policy.rule.UamsLessParamRule;
import mellano.uamsimpl.shared.authz.policy.rule.UamsMultiComplexParamRule;
import mellano.uamsimpl.shared.authz.policy.rule.UamsRoleRule;
import mellano.uamsimpl.shared.authz.policy.rule.UamsTimeRule;
import mellano.uamsimpl.shared.obj.impl.resource.UamsCryptoResourceSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsGuiResourceSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsUrlResourceSpec;
import mellano.uamsimpl.shared.startup.UamsStartupCallback;
import mellano.uamsimpl.shared.utils.timechk.TimePeriod;
import mellano.uamsx.acm.shared.obj.ACMEnvironment;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;

/**
 * Startup module that creates some default UAMS internals, which are used for regression
 * testing.
 */
public class UamsSanityStartup
    implements UamsStartupCallback
{
    /**
     * Constant for UAMS GUI example users.
     */
    public static final String StamUser = "StamUser";
    /**
     * AmUser and PmUser are given WorkingHours values that use the same period strings as the
     * AmRule and PmRule time rules built in onStartup.
     */
    public static final String AmUser = "AmUser";
    public static final String PmUser = "PmUser";
    /**
     * DisabledUser and LoginDateUser get flag values through setFlags, and LockedUser gets a
     * password that differs from the shared Password constant.
     */
    public static final String DisabledUser = "DisabledUser";
    public static final String LockedUser = "LockedUser";
    /**
     * Created with a password but with no roles added.
     */
    public static final String UserNoEnvs = "UserNoEnvs";
    public static final String LoginDateUser = "LoginDateUser";
    /**
     * Created with the CreateWithCtc property set to Boolean.TRUE, plus the same roles as
     * TestUser.
     */
    public static final String CTCUser = "CTCUser";
    /**
     * Constant for regression testing users.
     */
    public static final String TestUser = "TestUser";
    /**
     * The user name is "TestSuperUser", while the role it receives is named "SuperUser"; the
     * constant and the role share a name but not a value.
     */
    public static final String SuperUser = "TestSuperUser";
    /**
     * Holds only AccessRole, which both the GUI and the URL test policies accept.
     */
    public static final String AccessUser = "AccessUser";
    /**
     * The same key is given to each input rule and to the shared less rule in every EJB multi-rule
     * flow, so the two rules in a flow are configured with matching policy-context keys.
     */
    public static final String PolicyCtxExternalKey = "PolicyCtxExternalKey";
    /**
     * Threshold value given to the less rule; the one rule instance holding it is reused in all
     * three EJB multi-rule flows.
     */
    public static final Integer ParamIntValue = new Integer(500);
    /**
     * Password shared by every seeded user that gets a credential, except LockedUser.
     */
    public static final String Password = "Unix11";

    /**
     * Configuration property name: 'UAMS Data Manager' instance.
     */
    public static final String PN_DATA_MANAGER = "data.manager";

    /**
     * UAMS Data Manager instance.
     */
    protected UamsDataManager manager = null;
    /**
     * UAMS service instance.
     */
    protected UamsService service = null;

    /**
     * Sanity startup implementation.
     */
    @Override
    public void onStartup(UamsProperties props, UamsConfigProperties config)
        throws UamsOperationException, UamsSecurityException
    {
        // Reads the manager from the startup properties and casts it. A missing entry fails here,
        // before the try block, so this configuration exception is not rewrapped by the handlers
        // at the end.
        UamsDataManager manager = (UamsDataManager)props.get("UamsDataManager");
        if (manager == null)
        {
            throw new UamsConfigurationException(
                "Failed to obtain UAMS Data Manager.");
        }
        try
        {
            // Every manager call below gets this null session.
            Object session = null;
            // Type ids for users, roles, resources and policies. A failed lookup here is not
            // caught locally, so it aborts the whole seeding through the outer handlers.
            int userType =
                manager.getTypeId(UamsUser.class.getName());
            int roleType =
                manager.getTypeId(UamsRole.class.getName());
            int resourceType =
                manager.getTypeId(UamsResource.class.getName());
            int policyType =
                manager.getTypeId(UamsPolicy.class.getName());
            // create test environment
            int envType = 0, logEnvType = 0;
            // The environment types are optional. If the environment type lookup throws
            // UamsNotFoundException, envType stays 0 and no environment is created.
            try
            {
                envType = manager.getTypeId(ACMEnvironment.class.getName());
                logEnvType =
                    manager.getTypeId(ACMLogicEnvironment.class.getName());
            } catch(UamsNotFoundException e) {}
            UamsUser user = null;
            UamsRole role = null;
            UamsResource resource = null;
            ACMEnvironment env = null;
            ACMLogicEnvironment logEnv = null;
            UamsRulePolicy policy = null;
            if(envType != 0)
            {
                // The property is set before the remove and add, so the stored environment always
                // carries TimeRestricted.
                env = (ACMEnvironment)manager.newObject(session, "Test_Env", envType);
                env.setProperty("TimeRestricted", "true");
                try
                {
                    // Removing a stored copy first lets a restart recreate the object. On the
                    // first run the not-found exception is ignored.
                    manager.removeObject(session, env.getName(), envType);
                } catch(UamsNotFoundException e) {}
                manager.addObject(session, env, envType);
                logEnv = (ACMLogicEnvironment)manager.newObject(session, "LE_Test_Env", logEnvType);
                try
                {
                    manager.removeObject(session, logEnv.getName(), logEnvType);
                } catch(UamsNotFoundException e) {}
                logEnv.setBusinessEntity("0");
                // Links the logical environment by name to the environment added just above. Its
                // name, LE_Test_Env, is also the prefix of the composite role strings given to
                // AmUser and PmUser.
                logEnv.setEnvironment("Test_Env");
                manager.addObject(session, logEnv, logEnvType);
            }
            // create roles
            role = (UamsRole)manager.newObject(session, "ExampleUser", roleType);
            try
            {
                manager.removeObject(session, role.getName(), roleType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, role, roleType);
            role = (UamsRole)manager.newObject(session, "SuperUser", roleType);
            try
            {
                manager.removeObject(session, role.getName(), roleType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, role, roleType);
            role = (UamsRole)manager.newObject(session, "AccessRole", roleType);
            try
            {
                manager.removeObject(session, role.getName(), roleType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, role, roleType);
            // create test policies and add them to resources
            UamsRoleRule urr = new UamsRoleRule("UamsExampleGuiComponentTestRule");
            urr.addRole("AccessRole");
            urr.addRole("SuperUser");
            // The policy is removed, given its rule and stored before any resource names it
            // through setPolicy.
            UamsRulePolicy urp = (UamsRulePolicy)manager.newObject(session,
                                 "UamsExampleGuiComponentTestPolicy", policyType);
            try
            {
                manager.removeObject(session, urp.getName(), policyType);
            } catch(UamsNotFoundException e) {}
            urp.addRule(urr);
            manager.addObject(session, urp, policyType);
            // The same text-box, drop-down, radio, check-box and push-button specs are registered
            // for two pages, UamsTest and UamsExample. That gives ten GUI resources, all tied to
            // the one GUI policy by name.
            resource = (UamsResource)manager.newObject(session, "",
                                        new UamsGuiResourceSpec("<text-box>", "UamsTest/content/guiauthz/guiauthz.jsp",
                                                "gui_textbox", '/'), resourceType);
            resource.setPolicy(urp.getName());
            try
            {
                // Removal uses the resource's own getName() rather than a literal, so it targets
                // whatever name the newly built resource carries.
                manager.removeObject(session, resource.getName(), resourceType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, resource, resourceType);
            resource = (UamsResource)manager.newObject(session, "",
                                        new UamsGuiResourceSpec("<drop-down>", "UamsTest/content/guiauthz/guiauthz.jsp",
                                                "gui_dropdown", '/'), resourceType);
            resource.setPolicy(urp.getName());
            try
            {
                manager.removeObject(session, resource.getName(), resourceType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, resource, resourceType);
            resource = (UamsResource)manager.newObject(session, "",
                                        new UamsGuiResourceSpec("<radio-button>", "UamsTest/content/guiauthz/guiauthz.jsp",
                                                "gui_radio", '/'), resourceType);
            resource.setPolicy(urp.getName());
            try
            {
                manager.removeObject(session, resource.getName(), resourceType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, resource, resourceType);
            resource = (UamsResource)manager.newObject(session, "",
                                        new UamsGuiResourceSpec("<check-box>", "UamsTest/content/guiauthz/guiauthz.jsp",
                                                "gui_checkbox", '/'), resourceType);
            resource.setPolicy(urp.getName());
            try
            {
                manager.removeObject(session, resource.getName(), resourceType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, resource, resourceType);
            resource = (UamsResource)manager.newObject(session, "",
                                        new UamsGuiResourceSpec("<push-button>", "UamsTest/content/guiauthz/guiauthz.jsp",
                                                "gui_button", '/'), resourceType);
            resource.setPolicy(urp.getName());
            try
            {
                manager.removeObject(session, resource.getName(), resourceType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, resource, resourceType);
            resource = (UamsResource)manager.newObject(session, "",
                                        new UamsGuiResourceSpec("<text-box>", "UamsExample/content/guiauthz/guiauthz.jsp",
                                                "gui_textbox", '/'), resourceType);
            resource.setPolicy(urp.getName());
            try
            {
                manager.removeObject(session, resource.getName(), resourceType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, resource, resourceType);
            resource = (UamsResource)manager.newObject(session, "",
                                        new UamsGuiResourceSpec("<drop-down>", "UamsExample/content/guiauthz/guiauthz.jsp",
                                                "gui_dropdown", '/'), resourceType);
            resource.setPolicy(urp.getName());
            try
            {
                manager.removeObject(session, resource.getName(), resourceType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, resource, resourceType);
            resource = (UamsResource)manager.newObject(session, "",
                                        new UamsGuiResourceSpec("<radio-button>", "UamsExample/content/guiauthz/guiauthz.jsp",
                                                "gui_radio", '/'), resourceType);
            resource.setPolicy(urp.getName());
            try
            {
                manager.removeObject(session, resource.getName(), resourceType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, resource, resourceType);
            resource = (UamsResource)manager.newObject(session, "",
                                        new UamsGuiResourceSpec("<check-box>", "UamsExample/content/guiauthz/guiauthz.jsp",
                                                "gui_checkbox", '/'), resourceType);
            resource.setPolicy(urp.getName());
            try
            {
                manager.removeObject(session, resource.getName(), resourceType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, resource, resourceType);
            resource = (UamsResource)manager.newObject(session, "",
                                        new UamsGuiResourceSpec("<push-button>", "UamsExample/content/guiauthz/guiauthz.jsp",
                                                "gui_button", '/'), resourceType);
            resource.setPolicy(urp.getName());
            try
            {
                manager.removeObject(session, resource.getName(), resourceType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, resource, resourceType);
            // The URL rule accepts only AccessRole. Of the seeded users, only AccessUser matches
            // it, even though TestSuperUser passes the GUI policy.
            UamsRoleRule urrUrl = new UamsRoleRule("UamsExampleUrlComponentTestRule");
            urrUrl.addRole("AccessRole");
            UamsRulePolicy urpUrl = (UamsRulePolicy)manager.newObject(session,
                                 "UamsExampleUrlComponentTestPolicy", policyType);
            try
            {
                manager.removeObject(session, urpUrl.getName(), policyType);
            } catch(UamsNotFoundException e) {}
            urpUrl.addRule(urrUrl);
            manager.addObject(session, urpUrl, policyType);
            // Protects one page of the test web app with the URL policy stored just above.
            resource = (UamsResource)manager.newObject(session, "",
                                    new UamsUrlResourceSpec("<any-protocol>", "<any-host>", 0,
                                            "UamsTest/content/webauthz/protected.jsp"), resourceType);
            resource.setPolicy(urpUrl.getName());
            try
            {
                manager.removeObject(session, resource.getName(), resourceType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, resource, resourceType);
            // crypto resource with policy
            resource = (UamsResource)manager.newObject(session, "",
                new UamsCryptoResourceSpec("test.crypto.policy"), resourceType);
            // Names a policy that this method never creates, unlike the GUI and URL policies.
            resource.setPolicy("AdminPolicy");
            try
            {
                manager.removeObject(session, resource.getName(), resourceType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, resource, resourceType);
            // crypto resource without policy
            resource = (UamsResource)manager.newObject(session, "",
                new UamsCryptoResourceSpec("test.crypto.nopolicy"), resourceType);
            try
            {
                manager.removeObject(session, resource.getName(), resourceType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, resource, resourceType);
            // EJB policy example
            policy = (UamsRulePolicy)manager.getObject(session,
                "policy.<ejb>.TestEjb.jar.UamsTestEJB.getAmountParam", policyType);
            // The multi rule runs a two-step flow. Index 0 holds an input rule configured with
            // access-context key "Parameter1", and index 1 holds the less rule configured with
            // ParamIntValue; both use PolicyCtxExternalKey.
            UamsMultiComplexParamRule multiRule = new UamsMultiComplexParamRule("Primitive");
            UamsPolicyRule[] flow = new UamsPolicyRule[2];
            UamsLessParamRule lessRule = new UamsLessParamRule("lessRule");
            lessRule.setPolicyCtxExternalKey(PolicyCtxExternalKey);
            lessRule.setInternalValue(ParamIntValue);
            flow[1] = lessRule;
            UamsInputObjectRule inputObjectRule = new UamsInputObjectRule("inputFieldRule");
            inputObjectRule.setPolicyCtxExternalKey(PolicyCtxExternalKey);
            inputObjectRule.setAccessCtxExternalKey("Parameter1");
            flow[0] = inputObjectRule;
            multiRule.setFlow(flow);
            try
            {
                // Removing a matching rule before adding it keeps repeated startups from piling up
                // copies; when none is stored, the not-found exception is ignored.
                policy.removeRule(multiRule);
            } catch(UamsNotFoundException e) {}
            policy.addRule(multiRule);
            // Without this call, the rule added above would stay only on the fetched object and
            // would not be saved.
            manager.setObject(session, policy, policyType);
            // EJB policy example
            policy = (UamsRulePolicy)manager.getObject(session,
                "policy.<ejb>.TestEjb.jar.UamsTestEJB.getAmountField", policyType);
            // Same flow shape as the parameter policy, but step 0 is configured with the field
            // name "value"; the less rule instance from the first flow is reused as step 1.
            multiRule = new UamsMultiComplexParamRule("FieldName");
            flow = new UamsPolicyRule[2];
            flow[1] = lessRule;
            UamsInputFieldRule inputFieldRule = new UamsInputFieldRule("inputFieldRule");
            inputFieldRule.setFieldName("value");
            inputFieldRule.setPolicyCtxExternalKey(PolicyCtxExternalKey);
            inputFieldRule.setAccessCtxExternalKey("Parameter1");
            flow[0] = inputFieldRule;
            multiRule.setFlow(flow);
            try
            {
                policy.removeRule(multiRule);
            } catch(UamsNotFoundException e) {}
            policy.addRule(multiRule);
            manager.setObject(session, policy, policyType);
            // EJB policy example
            policy = (UamsRulePolicy)manager.getObject(session,
                "policy.<ejb>.TestEjb.jar.UamsTestEJB.getAmountMethod", policyType);
            // Third flow variant; step 0 is configured with the method name "getValue", and the
            // shared less rule is again step 1.
            multiRule = new UamsMultiComplexParamRule("MethodName");
            flow = new UamsPolicyRule[2];
            flow[1] = lessRule;
            UamsInputMethodRule inputMethodRule = new UamsInputMethodRule("inputMethodRule");
            inputMethodRule.setMethodName("getValue");
            inputMethodRule.setPolicyCtxExternalKey(PolicyCtxExternalKey);
            inputMethodRule.setAccessCtxExternalKey("Parameter1");
            flow[0] = inputMethodRule;
            multiRule.setFlow(flow);
            try
            {
                policy.removeRule(multiRule);
            } catch(UamsNotFoundException e) {}
            policy.addRule(multiRule);
            manager.setObject(session, policy, policyType);
            // EJB policy example
            policy = (UamsRulePolicy)manager.getObject(session,
                "policy.<ejb>.TestEjb.jar.UamsTestEJB.getAccessTimeAM", policyType);
            // The AM and PM periods together span 00:00 to 23:59, split at noon. The same strings
            // are stored as WorkingHours on AmUser and PmUser.
            UamsTimeRule timeRule = new UamsTimeRule("AmRule");
            timeRule.setTimePeriod(new TimePeriod("(*)00:00-11:59"));
            try
            {
                policy.removeRule(timeRule);
            } catch(UamsNotFoundException e) {}
            policy.addRule(timeRule);
            manager.setObject(session, policy, policyType);
            // EJB policy example
            policy = (UamsRulePolicy)manager.getObject(session,
                "policy.<ejb>.TestEjb.jar.UamsTestEJB.getAccessTimePM", policyType);
            timeRule = new UamsTimeRule("PmRule");
            timeRule.setTimePeriod(new TimePeriod("(*)12:00-23:59"));
            try
            {
                policy.removeRule(timeRule);
            } catch(UamsNotFoundException e) {}
            policy.addRule(timeRule);
            manager.setObject(session, policy, policyType);
            // create test users
            user = (UamsUser)manager.newObject(session, StamUser, userType);
            try //delete old 'StamUser' to recreate him
            {
                manager.removeObject(session, user.getName(), userType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, user, userType);
            user = (UamsUser)manager.newObject(session, DisabledUser,
                                               userType);
            user.setCredentials(new UamsPasswordCredential(Password));
            // Each test user gets a composite role string of the form "<prefix>&<role>" together
            // with the plain role name.
            user.addRole("LE_Env_admin&ExampleUser");
            user.addRole("ExampleUser");
            // Flag value 1 here and 32 on LoginDateUser are the only setFlags calls in this
            // method.
            user.setFlags(1L);
            try //delete old 'DisabledUser' to recreate him
            {
                manager.removeObject(session, user.getName(), userType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, user, userType);
            user = (UamsUser)manager.newObject(session, LockedUser,
                                               userType);
            user.addRole("LE_Env_admin&ExampleUser");
            user.addRole("ExampleUser");
            // This password differs from Password, so logging in with the shared test password
            // fails for this user.
            user.setCredentials(new UamsPasswordCredential("$Never0To0Guess$"));
            // delete old 'LockedUser' to recreate him
            try
            {
                manager.removeObject(session, user.getName(), userType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, user, userType);
            user = (UamsUser)manager.newObject(session, LoginDateUser,
                                               userType);
            user.setCredentials(new UamsPasswordCredential(Password));
            // The only user given a login-date setting; it is applied before the stored copy is
            // removed and the new one added.
            user.setLoginDate(true, 10L);
            user.setFlags(32L);
            user.addRole("LE_Env_admin&ExampleUser");
            user.addRole("ExampleUser");
            // delete old 'LoginDateUser' to recreate him
            try
            {
                manager.removeObject(session, user.getName(), userType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, user, userType);
            user = (UamsUser)manager.newObject(session, AmUser,
                                               userType);
            user.setCredentials(new UamsPasswordCredential(Password));
            // Gives the user a new property set before WorkingHours is stored on it.
            user.setProperties(new UamsProperties());
            user.setProperty("WorkingHours", "(*)00:00-11:59");
            // The prefix matches the LE_Test_Env logical environment, which exists only when the
            // environment type was found earlier.
            user.addRole("LE_Test_Env&ExampleUser");
            user.addRole("ExampleUser");
            try //delete old 'AmUser' to recreate him
            {
                manager.removeObject(session, user.getName(), userType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, user, userType);
            user = (UamsUser)manager.newObject(session, PmUser,
                                               userType);
            user.setCredentials(new UamsPasswordCredential(Password));
            user.setProperties(new UamsProperties());
            user.setProperty("WorkingHours", "(*)12:00-23:59");
            user.addRole("LE_Test_Env&ExampleUser");
            user.addRole("ExampleUser");
            try //delete old 'PmUser' to recreate him
            {
                manager.removeObject(session, user.getName(), userType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, user, userType);
            user = (UamsUser)manager.newObject(session,
				CTCUser,
				userType);
            user.setCredentials(new UamsPasswordCredential(Password));
            // Unlike AmUser and PmUser, no new property set is assigned before this setProperty
            // call.
            user.setProperty("CreateWithCtc", Boolean.TRUE);
            user.addRole("LE_Env_admin&ExampleUser");
            user.addRole("ExampleUser");
            try  // delete old 'CTCUser' to recreate him
            {
	            manager.removeObject(session,
				user.getName(),
				userType);
            }
            catch (UamsNotFoundException e)
            {}
            manager.addObject(session,
				user,
				userType);
            user = (UamsUser)manager.newObject(session, UserNoEnvs,
                                               userType);
            // This user has a password but no roles, so neither role-rule policy above accepts it.
            user.setCredentials(new UamsPasswordCredential(Password));
            try //delete old 'UserNoEnvs' to recreate him
            {
                manager.removeObject(session, user.getName(), userType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, user, userType);
            user = (UamsUser)manager.newObject(session, TestUser,
                                               userType);
            user.addRole("LE_Env_admin&ExampleUser");
            user.addRole("ExampleUser");
            user.setCredentials(new UamsPasswordCredential(Password));
            try //delete old 'TestUser' to recreate him
            {
                manager.removeObject(session, user.getName(), userType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, user, userType);
            user = (UamsUser)manager.newObject(session, SuperUser,
                                               userType);
            // Holds SuperUser, which the GUI policy accepts but the URL policy does not.
            user.addRole("LE_Env_admin&SuperUser");
            user.addRole("SuperUser");
            user.setCredentials(new UamsPasswordCredential(Password));
            try //delete old 'SuperUser' to recreate him
            {
                manager.removeObject(session, user.getName(), userType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, user, userType);
            user = (UamsUser)manager.newObject(session, AccessUser,
                                               userType);
            // AccessRole satisfies both the GUI and the URL role rules.
            user.addRole("LE_Env_admin&AccessRole");
            user.addRole("AccessRole");
            user.setCredentials(new UamsPasswordCredential(Password));
            try //delete old test user
            {
                manager.removeObject(session, user.getName(), userType);
            } catch(UamsNotFoundException e) {}
            manager.addObject(session, user, userType);
        } catch(UamsOperationException e) {
            // Operation exceptions leave unchanged, so callers keep their original type and
            // message.
            throw e;
        } catch(UamsException e) {
            // Any other UAMS failure, such as a not-found from a type lookup or from fetching an
            // EJB policy, is turned into an operation exception carrying the nested message. This
            // keeps it within the declared throws clause.
            throw new UamsOperationException(UamsException.getNestedMessage(e));
        }
    }

}
