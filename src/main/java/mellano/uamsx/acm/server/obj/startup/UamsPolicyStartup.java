/*
 * Builds, at service startup, the authorization policies that guard the data manager and the
 * resources that tie its methods to them. onStartup fetches the data manager from the services
 * table and resolves the object type ids the rules switch on. Unless deleteFirst is set, it stops
 * when ifCreatePolicies finds all four policies already stored. Otherwise it reads the two role
 * names, builds the read, write, enum-names and enum-objects policies, and then stores six
 * resources that refer to those policies by name. The create methods read the fields that
 * onStartup fills, so they depend on it having run first.
 */
package mellano.uamsx.acm.server.obj.startup;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsRole;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.authz.pdp.UamsDirection;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uams.authz.policy.UamsRulePolicy;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.obj.UamsNamespace;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.authz.policy.UamsAndRulePolicyStrategy;
import mellano.uamsimpl.shared.authz.policy.UamsOrRulePolicyStrategy;
import mellano.uamsimpl.shared.authz.policy.UamsStrategyPolicySpec;
import mellano.uamsimpl.shared.authz.policy.rule.UamsMultiRule;
import mellano.uamsimpl.shared.authz.policy.rule.UamsRoleRule;
import mellano.uamsimpl.shared.authz.policy.rule.basic.UamsDenyRule;
import mellano.uamsimpl.shared.authz.policy.rule.basic.UamsGrantRule;
import mellano.uamsimpl.shared.authz.policy.rule.manager.EnumObjectFilterRule;
import mellano.uamsimpl.shared.authz.policy.rule.manager.MarkUpdateableObjectRule;
import mellano.uamsimpl.shared.authz.policy.rule.manager.NamespaceSwitchRule;
import mellano.uamsimpl.shared.authz.policy.rule.manager.ObjectTypeSwitchRule;
import mellano.uamsimpl.shared.authz.policy.rule.manager.SeparateNamespaceSwitchRule;
import mellano.uamsimpl.shared.authz.policy.rule.manager.SharedObjectSwitchRule;
import mellano.uamsimpl.shared.authz.policy.rule.manager.UamsNamespaceRule;
import mellano.uamsimpl.shared.obj.impl.resource.UamsClassResourceSpec;
import mellano.uamsimpl.shared.startup.UamsStartupCallback;
import mellano.uamsx.acm.shared.obj.ACMEnvironment;
import mellano.uamsx.acm.shared.obj.ACMEnvironmentItem;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;
import mellano.uamsx.acm.shared.obj.ACMRole;

/**
 * Keeps all setup in instance fields written by onStartup; the create methods are protected and
 * read those fields rather than taking parameters, so an override of one of them still sees the
 * same manager, type ids and role names.
 */
public class UamsPolicyStartup implements UamsStartupCallback {
  /**
   * Property holding the role name required by the SecRootroleRule rules in every policy;
   * onStartup fails with a configuration error when it is absent and policies are to be built.
   */
  public static final String PN_SEC_ROOT_ROLE = "acm.sec.root.role";
  /**
   * Property holding the role name used by every UamsSuperuserRoleRule; like the other role
   * property, it is required only when policies are built.
   */
  public static final String PN_UAMS_SEC_ROOT_ROLE = "uams.sec.root.role";

  /**
   * When this property is true, every policy and resource is removed and stored again even if all
   * of them already exist; when false, stored objects are left as they are.
   */
  public static final String PN_DELETE_POLICY_FIRST = "delete.policy.first";
  public static final boolean DEFAULT_DELETE_POLICY_FIRST = false;

  /**
   * Names under which the four policies are stored; the same strings are looked up by
   * ifCreatePolicies and set on the resources in createResources, so a rename has to stay
   * consistent across all three uses.
   */
  public static final String readPolicyName = "readPolicy", writePolicyName = "writePolicy", enumPolicyName = "enumNamesPolicy", enumObjPolicyName = "enumObjectsPolicy";

  /**
   * Set from the services table in onStartup; the create methods use it without a null check, so
   * calling them before onStartup fails.
   */
  protected UamsDataManager manager = null;

  /**
   * Number of object types reported by the data manager, passed to each ObjectTypeSwitchRule as
   * its switch length.
   */
  protected int typesCount = 0;

  /**
   * Type ids the data manager assigns to these classes, looked up by fully qualified class name;
   * they serve as flow keys of the type switch rules and as the type argument of every lookup,
   * addition and removal.
   */
  protected int userType, roleType, namespaceType, resourceType, policyType, acmRoleType, envItemType, envType, logicalEnvType;

  /**
   * Role names read from the properties; each role rule is built from these, so they must be set
   * before any create method runs.
   */
  protected String secRoot = null, uamsSecRoot = null;

  /**
   * Passed as the caller argument to every data manager call; nothing in this class assigns it, so
   * it stays null unless a subclass sets it.
   */
  protected Object caller = null;

  /**
   * Copy of the delete.policy.first property, read by ifCreatePolicies and by each create step
   * that removes an object before adding it.
   */
  protected boolean deleteFirst = false;

  /**
   * creates the data manager's security policies and resources, unless they already exist.
   */
  @Override
  public void onStartup(UamsProperties uamsServicesTable, UamsConfigProperties props) throws UamsOperationException, UamsSecurityException {
    // The data manager is found under the key UamsDataManager; a missing entry stops startup with
    // a configuration error before any other field is set.
    manager = (UamsDataManager) uamsServicesTable.get("UamsDataManager");
    if (manager == null) {
      throw new UamsConfigurationException("data manager UamsObjectFactory not found.");
    }

    // Read before the existence check, because ifCreatePolicies skips its lookups when this is
    // true.
    deleteFirst = props.getBoolean(PN_DELETE_POLICY_FIRST, DEFAULT_DELETE_POLICY_FIRST);

    try {
      // All type ids are resolved before ifCreatePolicies runs, since its lookups already need
      // policyType; the first failing lookup aborts the whole block.
      typesCount = manager.getTypeCount();

      userType = manager.getTypeId(UamsUser.class.getName());
      roleType = manager.getTypeId(UamsRole.class.getName());
      namespaceType = manager.getTypeId(UamsNamespace.class.getName());
      resourceType = manager.getTypeId(UamsResource.class.getName());
      policyType = manager.getTypeId(UamsPolicy.class.getName());
      acmRoleType = manager.getTypeId(ACMRole.class.getName());
      envItemType = manager.getTypeId(ACMEnvironmentItem.class.getName());
      envType = manager.getTypeId(ACMEnvironment.class.getName());
      logicalEnvType = manager.getTypeId(ACMLogicEnvironment.class.getName());

    } catch (UamsException e) {
      // Only the message of the failing lookup is passed into the new exception.
      throw new UamsOperationException("Failed to get object type " + e.getMessage());
    }

    // Returns without reading role names or touching storage when all four policies exist and
    // deleteFirst is false, so a configuration that lacks the role names still starts in that
    // case.
    if (!ifCreatePolicies()) return;

    // Both names default to null here, so a missing property is caught by the check below rather
    // than producing a role rule for a null role.
    secRoot = props.getString(PN_SEC_ROOT_ROLE, null);
    uamsSecRoot = props.getString(PN_UAMS_SEC_ROOT_ROLE, null);

    // Both names are needed, because every policy builds role rules from secRoot and uamsSecRoot.
    if (secRoot == null || uamsSecRoot == null) {
      throw new UamsConfigurationException("Failed to obtain security role names");
    }

    // Policies are stored before the resources that name them. Each step throws on failure, so a
    // failure midway leaves the earlier policies stored and the later ones missing.
    createReadPolicy();
    createWritePolicy();
    createEnumReadPolicy();
    createEnumObjectPolicy();
    createResources();
  }

  /**
   * check if we should create the policy objects.
   *
   * @return true, if we should create the policy objects.
   */
  protected boolean ifCreatePolicies() throws UamsOperationException {
    // A forced rebuild needs no lookups, since every policy will be removed and recreated anyway.
    if (deleteFirst) return true;

    try {
      // The first lookup that throws UamsNotFoundException ends the check with true. Only when
      // readPolicy, writePolicy, enumNamesPolicy and enumObjectsPolicy are all found are the
      // policies left untouched.
      manager.getObject(caller, readPolicyName, policyType);
      manager.getObject(caller, writePolicyName, policyType);
      manager.getObject(caller, enumPolicyName, policyType);
      manager.getObject(caller, enumObjPolicyName, policyType);

      // Reached only when all four lookups succeed. The check looks at the policies alone, not at
      // the resources.
      return false;
    } catch (UamsNotFoundException e) {
      return true;
    } catch (UamsException e) {
      // Any other lookup failure stops startup instead of being read as absence, carrying the
      // nested message of the exception.
      throw new UamsOperationException(UamsException.getNestedMessage(e));
    }
  }

  /**
   * creates the list of resources this policy is applicable to.
   */
  protected void createResources() throws UamsOperationException {
    // Six blocks follow one pattern: describe a data manager method with UamsClassResourceSpec,
    // create a resource object under a fixed name, attach a policy name, optionally remove the
    // stored copy, then add it. The blocks are independent, so a duplicate in one does not skip
    // the rest. This block binds getObject to readPolicy.
    try {
      UamsClassResourceSpec getObjectSpec = new UamsClassResourceSpec("mellano.uams.storage.UamsDataManager",
          "getObject");
      UamsResource myResource = (UamsResource) manager.newObject(caller, "dataManager_read", getObjectSpec,
          resourceType);
      // The link to the policy is by name only; readPolicy is the name under which
      // createReadPolicy stores its policy.
      myResource.setPolicy(readPolicyName);
      // With deleteFirst, the stored resource of the same name is removed so that the add below
      // replaces it; UamsNotFoundException is ignored because on a first run nothing is stored
      // yet.
      if (deleteFirst) {
        try {
          manager.removeObject(caller, myResource.getName(), resourceType);
        } catch (UamsNotFoundException e) {
        }
      }
      // If a resource with this name is already stored, the UamsDuplicationException is swallowed
      // and the stored one is kept, along with whatever policy it names.
      manager.addObject(caller, myResource, resourceType);
    } catch (UamsDuplicationException e) {
    } catch (UamsOperationException e) {
      // Passed on as it is, so it is not rewrapped by the general handler that follows, which
      // keeps only the nested message.
      throw e;
    } catch (UamsException e) {
      throw new UamsOperationException(UamsException.getNestedMessage(e));
    }

    try {
      // removeObject is guarded by writePolicy, the same policy as addObject and setObject below.
      UamsClassResourceSpec removeResourceSpec = new UamsClassResourceSpec("mellano.uams.storage.UamsDataManager",
          "removeObject");
      UamsResource myResource = (UamsResource) manager.newObject(caller, "dataManager_remove", removeResourceSpec,
          resourceType);
      // With deleteFirst, the stored dataManager_remove is replaced; otherwise a stored one is
      // kept through the ignored duplication error.
      myResource.setPolicy(writePolicyName);
      if (deleteFirst) {
        try {
          manager.removeObject(caller, myResource.getName(), resourceType);
        } catch (UamsNotFoundException e) {
        }
      }
      manager.addObject(caller, myResource, resourceType);
    } catch (UamsDuplicationException e) {
    } catch (UamsOperationException e) {
      throw e;
    } catch (UamsException e) {
      throw new UamsOperationException(UamsException.getNestedMessage(e));
    }

    try {
      // addObject, stored as dataManager_add, also uses writePolicy.
      UamsClassResourceSpec addResourceSpec = new UamsClassResourceSpec("mellano.uams.storage.UamsDataManager",
          "addObject");
      UamsResource myResource = (UamsResource) manager.newObject(caller, "dataManager_add", addResourceSpec,
          resourceType);
      myResource.setPolicy(writePolicyName);
      if (deleteFirst) {
        try {
          manager.removeObject(caller, myResource.getName(), resourceType);
        } catch (UamsNotFoundException e) {
        }
      }
      manager.addObject(caller, myResource, resourceType);
    } catch (UamsDuplicationException e) {
    } catch (UamsOperationException e) {
      throw e;
    } catch (UamsException e) {
      throw new UamsOperationException(UamsException.getNestedMessage(e));
    }

    try {
      // setObject, stored as dataManager_set, completes the three write methods under writePolicy.
      UamsClassResourceSpec setResourceSpec = new UamsClassResourceSpec("mellano.uams.storage.UamsDataManager",
          "setObject");
      UamsResource myResource = (UamsResource) manager.newObject(caller, "dataManager_set", setResourceSpec,
          resourceType);
      myResource.setPolicy(writePolicyName);
      if (deleteFirst) {
        try {
          manager.removeObject(caller, myResource.getName(), resourceType);
        } catch (UamsNotFoundException e) {
        }
      }
      manager.addObject(caller, myResource, resourceType);
    } catch (UamsDuplicationException e) {
    } catch (UamsOperationException e) {
      throw e;
    } catch (UamsException e) {
      throw new UamsOperationException(UamsException.getNestedMessage(e));
    }

    // set the enum policy to the enumeration methods.
    try {
      // getObjects uses enumObjectsPolicy, whose POST rules also mark namespace objects as
      // updateable or not.
      UamsClassResourceSpec resourceSpec = new UamsClassResourceSpec("mellano.uams.storage.UamsDataManager",
          "getObjects");
      UamsResource myResource = (UamsResource) manager.newObject(caller, "dataManager_getObjs", resourceSpec,
          resourceType);
      myResource.setPolicy(enumObjPolicyName);
      if (deleteFirst) {
        try {
          manager.removeObject(caller, myResource.getName(), resourceType);
        } catch (UamsNotFoundException e) {
        }
      }
      manager.addObject(caller, myResource, resourceType);

    } catch (UamsDuplicationException e) {
    } catch (UamsOperationException e) {
      throw e;
    } catch (UamsException e) {
      throw new UamsOperationException(UamsException.getNestedMessage(e));
    }

    try {
      // getNames uses enumNamesPolicy, which routes like enumObjectsPolicy but grants namespaces
      // without marking them.
      UamsClassResourceSpec resourceSpec_names = new UamsClassResourceSpec("mellano.uams.storage.UamsDataManager",
          "getNames");
      UamsResource myResource = (UamsResource) manager.newObject(caller, "dataManager_getNames", resourceSpec_names,
          resourceType);
      myResource.setPolicy(enumPolicyName);
      if (deleteFirst) {
        try {
          manager.removeObject(caller, myResource.getName(), resourceType);
        } catch (UamsNotFoundException e) {
        }
      }
      manager.addObject(caller, myResource, resourceType);

    } catch (UamsDuplicationException e) {
    } catch (UamsOperationException e) {
      throw e;
    } catch (UamsException e) {
      throw new UamsOperationException(UamsException.getNestedMessage(e));
    }

  }

  /*
   * creates the security policy called 'readPolicy' to the data manager. This policy is to be used by data manager's
   * read operations, such as getObject.
   */
  protected void createReadPolicy() throws UamsOperationException, UamsSecurityException {
    // creating deny, grant rules
    UamsDenyRule deny = new UamsDenyRule();
    // These two instances are passed as the leaf of every switch below that grants or denies.
    UamsGrantRule grant = new UamsGrantRule();

    // creating SeparateNamespaceSwitchRule #1
    SeparateNamespaceSwitchRule separateNsRule = new SeparateNamespaceSwitchRule();
    // Flow 1 leads to deny and flow 0 to grant. This switch is reached from relation 2 of the
    // namespace switch and, for users and resources, after nsRule.
    try {
      separateNsRule.setFlow(1, new UamsPolicyRule[] { deny });
      separateNsRule.setFlow(0, new UamsPolicyRule[] { grant });
    } catch (UamsIllegalArgumentException e) {
      // Both setFlow failure types become UamsOperationException with the cause's message, so
      // callers of this method see one exception kind for a bad rule tree.
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    // creating SharedObjectSwitchRule #4
    SharedObjectSwitchRule sharedObjectRule = new SharedObjectSwitchRule();
    // The mapping here is the reverse of the separate-namespace switch: flow 0 denies and flow 1
    // grants.
    try {
      sharedObjectRule.setFlow(0, new UamsPolicyRule[] { deny });
      sharedObjectRule.setFlow(1, new UamsPolicyRule[] { grant });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    // creating NamespaceSwitchRule #3
    NamespaceSwitchRule nsSwitchRule = new NamespaceSwitchRule();
    // Relation flows 0 to 3: 1 grants, 0 denies, 3 defers to the shared-object switch and 2 to the
    // separate-namespace switch. For example, reading a role whose relation is 2 goes to
    // separateNsRule and is granted only on its flow 0.
    try {
      nsSwitchRule.setFlow(1, new UamsPolicyRule[] { grant });
      nsSwitchRule.setFlow(0, new UamsPolicyRule[] { deny });
      // for case of shared/private object relation
      nsSwitchRule.setFlow(3, new UamsPolicyRule[] { sharedObjectRule });
      // for case of separate namespaces
      nsSwitchRule.setFlow(2, new UamsPolicyRule[] { separateNsRule });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    // creating NamespaceRule #2, which merges two cases in one
    UamsNamespaceRule nsRule = new UamsNamespaceRule();
    // Only relations 1 and 2 are allowed by this rule; for users and resources it is paired with
    // separateNsRule instead of the four-way switch.
    nsRule.setAllowedRelations(new int[] { 1, 2 });

    // creating an object type switch rule #6
    ObjectTypeSwitchRule typeSwitchRule = new ObjectTypeSwitchRule();
    // The keys of this switch are the type ids resolved in onStartup, with typesCount as its
    // allowed length.
    try {
      typeSwitchRule.setAllowedSwithLength(typesCount);
      // Users and resources are checked by nsRule followed by separateNsRule, in that order in the
      // array.
      typeSwitchRule.setFlow(userType, new UamsPolicyRule[] { nsRule, separateNsRule });
      // Roles, ACM roles, policies and the three environment types all share the single
      // nsSwitchRule instance built above.
      typeSwitchRule.setFlow(roleType, new UamsPolicyRule[] { nsSwitchRule });
      typeSwitchRule.setFlow(acmRoleType, new UamsPolicyRule[] { nsSwitchRule });
      // only 'root' can see namespaces
      typeSwitchRule.setFlow(namespaceType, new UamsPolicyRule[] { grant });
      typeSwitchRule.setFlow(policyType, new UamsPolicyRule[] { nsSwitchRule });
      typeSwitchRule.setFlow(resourceType, new UamsPolicyRule[] { nsRule, separateNsRule });
      typeSwitchRule.setFlow(envItemType, new UamsPolicyRule[] { nsSwitchRule });
      typeSwitchRule.setFlow(envType, new UamsPolicyRule[] { nsSwitchRule });
      typeSwitchRule.setFlow(logicalEnvType, new UamsPolicyRule[] { nsSwitchRule });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    // creating UamsRoleRule
    UamsRoleRule roleRule = new UamsRoleRule("SecRootroleRule", "allow only users with role " + secRoot
        + "to use data manager");
    // This rule carries only secRoot; the uams super role gets its own rule at the policy level.
    roleRule.addRole(secRoot);

    // merging roleRule with other rules
    // creating the MultiRule
    UamsMultiRule multiRule = new UamsMultiRule();

    // setting 'and' strategy with buildin rules
    UamsAndRulePolicyStrategy andStrategy = new UamsAndRulePolicyStrategy();
    try {
      // The multi rule combines its flow under an and strategy, so the type branches are joined
      // with the secRoot role check rather than standing alone.
      multiRule.setPolicyAdjudicationStrategy(andStrategy);
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to set strategy to multiRule" + e.getMessage());
    }
    try {
      // roleRule comes first in the flow, ahead of the type switch.
      multiRule.setFlow(new UamsPolicyRule[] { roleRule, typeSwitchRule });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to set rules to multiRule " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to set rules to multiRule " + e.getMessage());
    }

    // creating a policy with this rule for the data manager
    UamsStrategyPolicySpec policySpec = new UamsStrategyPolicySpec(1);
    UamsRulePolicy myPolicy = null;
    try {
      // The policy object is created through the data manager under readPolicyName as a policyType
      // object, and cast to UamsRulePolicy so that rules can be added.
      myPolicy = (UamsRulePolicy) manager.newObject(caller, readPolicyName, policySpec, policyType);
    } catch (UamsException e) {
      throw new UamsOperationException("Failed to create a new object " + e.getMessage());
    }

    // create a UamsRoleRule for users with the uams super role
    UamsRoleRule uamsSuperuserRoleRule = new UamsRoleRule("UamsSuperuserRoleRule", "allow only users with uams super role " + uamsSecRoot
        + "to use data manager");
    uamsSuperuserRoleRule.addRole(uamsSecRoot);

    try {
      // The policy holds two rules: the uams super role rule, then the multi rule that joins
      // secRoot with the type switch.
      myPolicy.addRule(uamsSuperuserRoleRule);
      myPolicy.addRule(multiRule);
    } catch (UamsException e) {
      throw new UamsOperationException(UamsException.getNestedMessage(e));
    }

    try {
      // With deleteFirst, the stored readPolicy is removed first; UamsNotFoundException is ignored
      // for the first run.
      if (deleteFirst) {
        try {
          manager.removeObject(caller, readPolicyName, policyType);
        } catch (UamsNotFoundException e) {
        }
      }
      // A stored policy of the same name makes addObject throw UamsDuplicationException, which is
      // ignored, so the stored readPolicy stays and the tree built here is discarded.
      manager.addObject(caller, myPolicy, policyType);
    } catch (UamsDuplicationException e) {
    } catch (UamsOperationException e) {
      throw e;
    } catch (UamsException e) {
      throw new UamsOperationException(UamsException.getNestedMessage(e));
    }
  }

  /*
   * creates the security policy called 'writePolicy' to the data manager. This policy is to be used by data manager's
   * write operations, such as addObject.
   */
  protected void createWritePolicy() throws UamsOperationException, UamsSecurityException {
    // creating deny, grant rules
    UamsDenyRule deny = new UamsDenyRule();
    // Built the same way as createReadPolicy with two changes: relation 3 of the namespace switch
    // denies instead of consulting a shared-object switch, and namespace objects map to deny.
    UamsGrantRule grant = new UamsGrantRule();

    // creating SeparateNamespaceSwitchRule #1
    SeparateNamespaceSwitchRule separateNsRule = new SeparateNamespaceSwitchRule();
    // Flow 1 denies and flow 0 grants, as in the read policy.
    try {
      separateNsRule.setFlow(1, new UamsPolicyRule[] { deny });
      separateNsRule.setFlow(0, new UamsPolicyRule[] { grant });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    // creating NamespaceSwitchRule #3
    NamespaceSwitchRule nsSwitchRule = new NamespaceSwitchRule();
    // Relation flows: 1 grants, 0 and 3 deny, and 2 goes to separateNsRule. So writing a role
    // whose relation is 3 is refused by this switch, while reading it is decided by the
    // shared-object switch.
    try {
      nsSwitchRule.setFlow(1, new UamsPolicyRule[] { grant });
      nsSwitchRule.setFlow(0, new UamsPolicyRule[] { deny });
      // shared object can only be updated by root
      nsSwitchRule.setFlow(3, new UamsPolicyRule[] { deny });
      nsSwitchRule.setFlow(2, new UamsPolicyRule[] { separateNsRule });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    // creating NamespaceRule #2, which merges two cases in one
    UamsNamespaceRule nsRule = new UamsNamespaceRule();
    // Relations 1 and 2 are allowed, and the rule is paired with separateNsRule for users and
    // resources.
    nsRule.setAllowedRelations(new int[] { 1, 2 });

    // creating an object type switch rule #6
    ObjectTypeSwitchRule typeSwitchRule = new ObjectTypeSwitchRule();
    try {
      // typesCount again sets the switch length; the type-to-flow table matches the read policy
      // except for namespaces.
      typeSwitchRule.setAllowedSwithLength(typesCount);
      typeSwitchRule.setFlow(userType, new UamsPolicyRule[] { nsRule, separateNsRule });
      typeSwitchRule.setFlow(roleType, new UamsPolicyRule[] { nsSwitchRule });
      typeSwitchRule.setFlow(acmRoleType, new UamsPolicyRule[] { nsSwitchRule });
      // only 'root' can add namespaces
      typeSwitchRule.setFlow(namespaceType, new UamsPolicyRule[] { deny });
      typeSwitchRule.setFlow(policyType, new UamsPolicyRule[] { nsSwitchRule });
      typeSwitchRule.setFlow(resourceType, new UamsPolicyRule[] { nsRule, separateNsRule });
      typeSwitchRule.setFlow(envItemType, new UamsPolicyRule[] { nsSwitchRule });
      typeSwitchRule.setFlow(envType, new UamsPolicyRule[] { nsSwitchRule });
      typeSwitchRule.setFlow(logicalEnvType, new UamsPolicyRule[] { nsSwitchRule });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    // creating UamsRoleRule
    UamsRoleRule roleRule = new UamsRoleRule("SecRootroleRule", "allow only users with role " + secRoot
        + "to use data manager");
    // The same secRoot role rule as in the read policy, built as a new instance.
    roleRule.addRole(secRoot);

    // merging roleRule with other rules
    // creating the MultiRule
    UamsMultiRule multiRule = new UamsMultiRule();

    // setting 'and' strategy with buildin rules
    UamsAndRulePolicyStrategy andStrategy = new UamsAndRulePolicyStrategy();
    try {
      // An and strategy over the role rule and the type switch, as for reads.
      multiRule.setPolicyAdjudicationStrategy(andStrategy);
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to set strategy to multiRule " + e.getMessage());
    }
    try {
      multiRule.setFlow(new UamsPolicyRule[] { roleRule, typeSwitchRule });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to set rules to multiRule " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to set rules to multiRule " + e.getMessage());
    }

    // creating a policy with this rule for the data manager
    UamsStrategyPolicySpec policySpec = new UamsStrategyPolicySpec(1);
    UamsRulePolicy myPolicy = null;
    try {
      // Stored as writePolicy, the name that the removeObject, addObject and setObject resources
      // refer to.
      myPolicy = (UamsRulePolicy) manager.newObject(caller, writePolicyName, policySpec, policyType);
    } catch (UamsException e) {
      throw new UamsOperationException("Failed to create a new object " + e.getMessage());
    }

    // create a UamsRoleRule for users with the uams super role
    UamsRoleRule uamsSuperuserRoleRule = new UamsRoleRule("UamsSuperuserRoleRule", "allow only users with uams super role " + uamsSecRoot
        + "to use data manager");
    uamsSuperuserRoleRule.addRole(uamsSecRoot);

    try {
      // The uams super role rule comes before the multi rule; for namespace objects, the multi
      // rule's type switch reaches deny.
      myPolicy.addRule(uamsSuperuserRoleRule);
      myPolicy.addRule(multiRule);
    } catch (UamsException e) {
      throw new UamsOperationException(UamsException.getNestedMessage(e));
    }

    try {
      if (deleteFirst) {
        try {
          manager.removeObject(caller, writePolicyName, policyType);
        } catch (UamsNotFoundException e) {
        }
      }
      // An existing writePolicy is kept on duplication, as in createReadPolicy.
      manager.addObject(caller, myPolicy, policyType);
    } catch (UamsDuplicationException e) {
    } catch (UamsOperationException e) {
      throw e;
    } catch (UamsException e) {
      throw new UamsOperationException(UamsException.getNestedMessage(e));
    }
  }

  /*
   * creates the security policy called 'enumNamesPolicy' to the data manager. This policy is to be used by data
   * manager's getNames operation.
   */
  protected void createEnumReadPolicy() throws UamsOperationException, UamsSecurityException {
    // ** this rules are for prior rules
    // this rule is for this uams's super user, letting it enumerate everything.
    UamsRoleRule uamsSuperuserRoleRule = new UamsRoleRule("UamsSuperuserRoleRule", "allow only users with uams super role " + uamsSecRoot
        + "to use data manager");
    // This super role rule and the secRoot rule below are tagged PRIOR and added directly to the
    // policy; the rest of the tree is tagged POST.
    uamsSuperuserRoleRule.addRole(uamsSecRoot);
    uamsSuperuserRoleRule.addAuthzDirection(UamsDirection.PRIOR);

    // creating UamsRoleRule
    UamsRoleRule roleRule = new UamsRoleRule("SecRootroleRule", "allow only users with role " + secRoot
        + "to use data manager");
    // PRIOR copy of the secRoot role rule; a separate POST copy, roleRule_post, is built later for
    // the multi rule.
    roleRule.addRole(secRoot);
    roleRule.addAuthzDirection(UamsDirection.PRIOR);

    // ** this rules are for post rules.
    // creating deny, grant rules
    UamsDenyRule deny = new UamsDenyRule();
    // POST-tagged leaves for the separate-namespace switch.
    deny.addAuthzDirection(UamsDirection.POST);
    UamsGrantRule grant = new UamsGrantRule();
    grant.addAuthzDirection(UamsDirection.POST);

    // creating SeparateNamespaceSwitchRule #1
    SeparateNamespaceSwitchRule separateNsRule = new SeparateNamespaceSwitchRule();
    // Flow 1 denies and flow 0 grants. This instance serves only relation 2 of nsSwitchRule, while
    // users and resources get u_separateNsRule.
    separateNsRule.addAuthzDirection(UamsDirection.POST);
    try {
      separateNsRule.setFlow(1, new UamsPolicyRule[] { deny });
      separateNsRule.setFlow(0, new UamsPolicyRule[] { grant });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    // creating deny, grant rules
    UamsDenyRule deny1 = new UamsDenyRule();
    deny.addAuthzDirection(UamsDirection.POST);
    UamsGrantRule grant1 = new UamsGrantRule();
    grant.addAuthzDirection(UamsDirection.POST);

    // creating SharedObjectSwitchRule #4
    SharedObjectSwitchRule sharedObjectRule = new SharedObjectSwitchRule();
    // Shared-object switch with its own leaves deny1 and grant1: flow 0 denies and flow 1 grants.
    sharedObjectRule.addAuthzDirection(UamsDirection.POST);
    try {
      sharedObjectRule.setFlow(0, new UamsPolicyRule[] { deny1 });
      sharedObjectRule.setFlow(1, new UamsPolicyRule[] { grant1 });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    // creating deny, grant rules
    UamsDenyRule deny2 = new UamsDenyRule();
    deny.addAuthzDirection(UamsDirection.POST);
    UamsGrantRule grant2 = new UamsGrantRule();
    grant.addAuthzDirection(UamsDirection.POST);

    // creating NamespaceSwitchRule #3
    NamespaceSwitchRule nsSwitchRule = new NamespaceSwitchRule();
    // The leaves grant2 and deny2 are instances separate from those used in the other switches.
    nsSwitchRule.addAuthzDirection(UamsDirection.POST);
    try {
      // Relation 1 grants, 0 denies, 3 goes to the shared-object switch and 2 to the
      // separate-namespace switch, the same routing as in the read policy.
      nsSwitchRule.setFlow(1, new UamsPolicyRule[] { grant2 });
      // DENY ALL
      nsSwitchRule.setFlow(0, new UamsPolicyRule[] { deny2 });
      // SHARED
      nsSwitchRule.setFlow(3, new UamsPolicyRule[] { sharedObjectRule });
      // SEPARATE NAMESPACES
      nsSwitchRule.setFlow(2, new UamsPolicyRule[] { separateNsRule });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    // creating NamespaceRule #2, which merges two cases in one
    UamsNamespaceRule nsRule = new UamsNamespaceRule();
    // Allows relations 1 and 2 and is tagged POST, like every rule in the filter tree.
    nsRule.setAllowedRelations(new int[] { 1, 2 });
    nsRule.addAuthzDirection(UamsDirection.POST);

    // creating deny, grant rules
    UamsDenyRule u_deny = new UamsDenyRule();
    deny.addAuthzDirection(UamsDirection.POST);
    UamsGrantRule u_grant = new UamsGrantRule();
    grant.addAuthzDirection(UamsDirection.POST);

    // creating SeparateNamespaceSwitchRule #1
    SeparateNamespaceSwitchRule u_separateNsRule = new SeparateNamespaceSwitchRule();
    // Separate-namespace switch with its own leaves u_deny and u_grant, used only for users and
    // resources.
    u_separateNsRule.addAuthzDirection(UamsDirection.POST);
    try {
      u_separateNsRule.setFlow(1, new UamsPolicyRule[] { u_deny });
      u_separateNsRule.setFlow(0, new UamsPolicyRule[] { u_grant });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    // creating an object type switch rule #6
    ObjectTypeSwitchRule typeSwitchRule = new ObjectTypeSwitchRule();
    // POST type switch. Its flows mirror the read policy, with the u_ switch taking the place of
    // separateNsRule for users and resources.
    typeSwitchRule.addAuthzDirection(UamsDirection.POST);
    try {
      typeSwitchRule.setAllowedSwithLength(typesCount);
      // Users are checked by nsRule, then by u_separateNsRule.
      typeSwitchRule.setFlow(userType, new UamsPolicyRule[] { nsRule, u_separateNsRule });
      typeSwitchRule.setFlow(roleType, new UamsPolicyRule[] { nsSwitchRule });
      typeSwitchRule.setFlow(acmRoleType, new UamsPolicyRule[] { nsSwitchRule });
      // only 'root' can see namespaces
      typeSwitchRule.setFlow(namespaceType, new UamsPolicyRule[] { grant });
      typeSwitchRule.setFlow(policyType, new UamsPolicyRule[] { nsSwitchRule });
      typeSwitchRule.setFlow(resourceType, new UamsPolicyRule[] { nsRule, u_separateNsRule });
      typeSwitchRule.setFlow(envItemType, new UamsPolicyRule[] { nsSwitchRule });
      typeSwitchRule.setFlow(envType, new UamsPolicyRule[] { nsSwitchRule });
      typeSwitchRule.setFlow(logicalEnvType, new UamsPolicyRule[] { nsSwitchRule });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    // creating UamsRoleRule
    UamsRoleRule roleRule_post = new UamsRoleRule("SecRootroleRule", "allow only users with role " + secRoot
        + "to use data manager");
    // POST copy of the secRoot rule, so the multi rule repeats the role check in the POST phase.
    roleRule_post.addRole(secRoot);
    roleRule_post.addAuthzDirection(UamsDirection.POST);

    // merging roleRule with other rules
    // creating the MultiRule
    UamsMultiRule multiRule = new UamsMultiRule();
    // An and strategy over roleRule_post and the type switch.
    multiRule.addAuthzDirection(UamsDirection.POST);
    // setting 'and' strategy with buildin rules
    UamsAndRulePolicyStrategy andStrategy = new UamsAndRulePolicyStrategy();
    try {
      multiRule.setPolicyAdjudicationStrategy(andStrategy);
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to set strategy to multiRule " + e.getMessage());
    }
    try {
      multiRule.setFlow(new UamsPolicyRule[] { roleRule_post, typeSwitchRule });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to set rules to multiRule " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to set rules to multiRule " + e.getMessage());
    }

    // this rule is for this uams's super user, letting it enumerate everything.
    UamsRoleRule uamsSuperuserRoleRule_post = new UamsRoleRule("UamsSuperuserRoleRule",
        "allow only users with uams super role " + uamsSecRoot + "to use data manager");
    // POST copy of the super role rule, the first entry in the filter's flow.
    uamsSuperuserRoleRule_post.addRole(uamsSecRoot);
    uamsSuperuserRoleRule_post.addAuthzDirection(UamsDirection.POST);

    // filters the enumerated objects in the POST phase
    EnumObjectFilterRule enumFilterRule = new EnumObjectFilterRule();
    enumFilterRule.addAuthzDirection(UamsDirection.POST);

    // The filter combines the super role rule and the multi rule under an or strategy, unlike the
    // and strategy inside the multi rule.
    UamsOrRulePolicyStrategy orStrategy = new UamsOrRulePolicyStrategy();
    try {
      enumFilterRule.setPolicyAdjudicationStrategy(orStrategy);
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to set strategy to enumFilterRule " + e.getMessage());
    }

    try {
      // Flow order: the super role rule first, then the multi rule.
      enumFilterRule.setFlow(new UamsPolicyRule[] { uamsSuperuserRoleRule_post, multiRule });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to set rules to multiRule " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to set rules to multiRule " + e.getMessage());
    }

    // creating a policy with this rule for the data manager
    UamsStrategyPolicySpec policySpec = new UamsStrategyPolicySpec(1);
    UamsRulePolicy myPolicy = null;
    try {
      // Stored as enumNamesPolicy, the name that the getNames resource refers to.
      myPolicy = (UamsRulePolicy) manager.newObject(caller, enumPolicyName, policySpec, policyType);
    } catch (UamsException e) {
      throw new UamsOperationException("Failed to create a new object " + e.getMessage());
    }

    try {
      // Three rules in order: the two PRIOR role rules, then the POST filter.
      myPolicy.addRule(uamsSuperuserRoleRule);
      myPolicy.addRule(roleRule);
      myPolicy.addRule(enumFilterRule);
    } catch (UamsException e) {
      throw new UamsOperationException(UamsException.getNestedMessage(e));
    }

    try {
      if (deleteFirst) {
        try {
          manager.removeObject(caller, enumPolicyName, policyType);
        } catch (UamsNotFoundException e) {
        }
      }

      // A duplication error is ignored, as in the other policies, keeping any stored
      // enumNamesPolicy.
      manager.addObject(caller, myPolicy, policyType);
    } catch (UamsDuplicationException e) {
    } catch (UamsOperationException e) {
      throw e;
    } catch (UamsException e) {
      throw new UamsOperationException(UamsException.getNestedMessage(e));
    }
  }

  /*
   * creates the security policy called 'enumObjectsPolicy' to the data manager. This policy is to be used by data
   * manager's getObjects operation.
   */
  protected void createEnumObjectPolicy() throws UamsOperationException, UamsSecurityException {
    // ** this rules are for prior rules
    // this rule is for this uams's super user, letting it enumerate everything.
    UamsRoleRule uamsSuperuserRoleRule = new UamsRoleRule("UamsSuperuserRoleRule",
        "allow only users with uams super role " + uamsSecRoot + "to use data manager");
    // Built like createEnumReadPolicy except for namespaces, which the type switch sends through
    // their own namespace switch; that switch marks each one updateable or not before granting it.
    uamsSuperuserRoleRule.addRole(uamsSecRoot);
    uamsSuperuserRoleRule.addAuthzDirection(UamsDirection.PRIOR);

    // creating UamsRoleRule
    UamsRoleRule roleRule = new UamsRoleRule("SecRootroleRule", "allow only users with role " + secRoot
        + "to use data manager");
    // PRIOR secRoot rule, added directly to the policy.
    roleRule.addRole(secRoot);
    roleRule.addAuthzDirection(UamsDirection.PRIOR);

    // ** this rules are for post rules.
    // creating deny, grant rules
    UamsDenyRule deny = new UamsDenyRule();
    deny.addAuthzDirection(UamsDirection.POST);
    UamsGrantRule grant = new UamsGrantRule();
    grant.addAuthzDirection(UamsDirection.POST);

    // creating SeparateNamespaceSwitchRule #1
    SeparateNamespaceSwitchRule separateNsRule = new SeparateNamespaceSwitchRule();
    // Separate-namespace switch for relation 2 of nsSwitchRule: flow 1 denies and flow 0 grants.
    separateNsRule.addAuthzDirection(UamsDirection.POST);
    try {
      separateNsRule.setFlow(1, new UamsPolicyRule[] { deny });
      separateNsRule.setFlow(0, new UamsPolicyRule[] { grant });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    // creating deny, grant rules
    UamsDenyRule deny1 = new UamsDenyRule();
    deny.addAuthzDirection(UamsDirection.POST);
    UamsGrantRule grant1 = new UamsGrantRule();
    grant.addAuthzDirection(UamsDirection.POST);

    // creating SharedObjectSwitchRule #4
    SharedObjectSwitchRule sharedObjectRule = new SharedObjectSwitchRule();
    // Shared-object switch: flow 0 goes to deny1 and flow 1 to grant1.
    sharedObjectRule.addAuthzDirection(UamsDirection.POST);
    try {
      sharedObjectRule.setFlow(0, new UamsPolicyRule[] { deny1 });
      sharedObjectRule.setFlow(1, new UamsPolicyRule[] { grant1 });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    // creating deny, grant rules
    UamsDenyRule deny2 = new UamsDenyRule();
    deny.addAuthzDirection(UamsDirection.POST);
    UamsGrantRule grant2 = new UamsGrantRule();
    grant.addAuthzDirection(UamsDirection.POST);

    // creating NamespaceSwitchRule #3
    NamespaceSwitchRule nsSwitchRule = new NamespaceSwitchRule();
    nsSwitchRule.addAuthzDirection(UamsDirection.POST);
    try {
      // The same relation routing as the enum-names policy, used for the non-namespace types.
      nsSwitchRule.setFlow(1, new UamsPolicyRule[] { grant2 });
      // DENY ALL
      nsSwitchRule.setFlow(0, new UamsPolicyRule[] { deny2 });
      // SHARED
      nsSwitchRule.setFlow(3, new UamsPolicyRule[] { sharedObjectRule });
      // SEPARATE NAMESPACES
      nsSwitchRule.setFlow(2, new UamsPolicyRule[] { separateNsRule });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    // creating NamespaceRule #2, which merges two cases in one
    UamsNamespaceRule nsRule = new UamsNamespaceRule();
    // Relations 1 and 2 are allowed, used together with u_separateNsRule for users and resources.
    nsRule.setAllowedRelations(new int[] { 1, 2 });
    nsRule.addAuthzDirection(UamsDirection.POST);

    // creating deny, grant rules
    UamsDenyRule u_deny = new UamsDenyRule();
    deny.addAuthzDirection(UamsDirection.POST);
    UamsGrantRule u_grant = new UamsGrantRule();
    grant.addAuthzDirection(UamsDirection.POST);

    // creating SeparateNamespaceSwitchRule #1
    SeparateNamespaceSwitchRule u_separateNsRule = new SeparateNamespaceSwitchRule();
    // Users and resources get this copy, not separateNsRule.
    u_separateNsRule.addAuthzDirection(UamsDirection.POST);
    try {
      u_separateNsRule.setFlow(1, new UamsPolicyRule[] { u_deny });
      u_separateNsRule.setFlow(0, new UamsPolicyRule[] { u_grant });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    // creating an object type switch rule #6
    ObjectTypeSwitchRule typeSwitchRule = new ObjectTypeSwitchRule();
    // Type switch for the POST phase; its flows are set only after the namespace rules below are
    // built.
    typeSwitchRule.addAuthzDirection(UamsDirection.POST);

    // creating MarkUpdateableRule for the namespace objects which will mark them with object-updateable property
    MarkUpdateableObjectRule markNsRule_false = new MarkUpdateableObjectRule("NotUpdateableNs");
    // Marks an object as not updateable; tagged POST.
    markNsRule_false.setUpdateableMark(false);
    markNsRule_false.addAuthzDirection(UamsDirection.POST);

    // Marks an object as updateable; tagged POST.
    MarkUpdateableObjectRule markNsRule_true = new MarkUpdateableObjectRule("UpdateableNs");
    markNsRule_true.setUpdateableMark(true);
    markNsRule_true.addAuthzDirection(UamsDirection.POST);

    // creating SeparateNamespaceSwitchRule #1
    SeparateNamespaceSwitchRule ns_separateNsRule = new SeparateNamespaceSwitchRule();
    ns_separateNsRule.addAuthzDirection(UamsDirection.POST);
    // Flow 1 marks false then grants, and flow 0 marks true then grants. Both flows end in the
    // same grant, so this switch only decides the mark, not access.
    try {
      ns_separateNsRule.setFlow(1, new UamsPolicyRule[] { markNsRule_false,
          grant });
      ns_separateNsRule.setFlow(0, new UamsPolicyRule[] { markNsRule_true,
          grant });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    // creating NamespaceSwitchRule #3
    NamespaceSwitchRule ns_nsSwitchRule = new NamespaceSwitchRule();
    ns_nsSwitchRule.addAuthzDirection(UamsDirection.POST);
    // Every branch of this namespace switch ends in grant: relation 1 marks true, relations 0 and
    // 3 mark false, and relation 2 defers to ns_separateNsRule. For example, a namespace with
    // relation 2 that takes flow 0 there is marked updateable, while one taking flow 1 is marked
    // not updateable.
    try {
      // CURR ns, mark as updateable
      ns_nsSwitchRule.setFlow(1, new UamsPolicyRule[] { markNsRule_true, grant });
      // ALL_GROUP, shared, cannot update
      ns_nsSwitchRule.setFlow(0, new UamsPolicyRule[] { markNsRule_false, grant });
      ns_nsSwitchRule.setFlow(3, new UamsPolicyRule[] { markNsRule_false, grant });
      // SEPARATE NAMESPACES
      ns_nsSwitchRule.setFlow(2, new UamsPolicyRule[] { ns_separateNsRule });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    try {
      // The same table as the enum-names policy apart from namespaceType, which uses
      // ns_nsSwitchRule instead of grant.
      typeSwitchRule.setAllowedSwithLength(typesCount);
      typeSwitchRule.setFlow(userType, new UamsPolicyRule[] { nsRule, u_separateNsRule });
      typeSwitchRule.setFlow(roleType, new UamsPolicyRule[] { nsSwitchRule });
      typeSwitchRule.setFlow(acmRoleType, new UamsPolicyRule[] { nsSwitchRule });
      // namespaces are marked as updateable or not
      typeSwitchRule.setFlow(namespaceType, new UamsPolicyRule[] { ns_nsSwitchRule });
      typeSwitchRule.setFlow(policyType, new UamsPolicyRule[] { nsSwitchRule });
      typeSwitchRule.setFlow(resourceType, new UamsPolicyRule[] { nsRule, u_separateNsRule });
      typeSwitchRule.setFlow(envItemType, new UamsPolicyRule[] { nsSwitchRule });
      typeSwitchRule.setFlow(envType, new UamsPolicyRule[] { nsSwitchRule });
      typeSwitchRule.setFlow(logicalEnvType, new UamsPolicyRule[] { nsSwitchRule });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to setFlow " + e.getMessage());
    }

    // creating UamsRoleRule
    UamsRoleRule roleRule_post = new UamsRoleRule("SecRootroleRule", "allow only users with role " + secRoot
        + "to use data manager");
    // POST copy of the secRoot rule for the multi rule.
    roleRule_post.addRole(secRoot);
    roleRule_post.addAuthzDirection(UamsDirection.POST);

    // merging roleRule with other rules
    // creating the MultiRule
    UamsMultiRule multiRule = new UamsMultiRule();
    // An and strategy over roleRule_post and the type switch.
    multiRule.addAuthzDirection(UamsDirection.POST);
    // setting 'and' strategy with buildin rules
    UamsAndRulePolicyStrategy andStrategy = new UamsAndRulePolicyStrategy();
    try {
      multiRule.setPolicyAdjudicationStrategy(andStrategy);
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to set strategy to multiRule " + e.getMessage());
    }
    try {
      multiRule.setFlow(new UamsPolicyRule[] { roleRule_post, typeSwitchRule });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to set rules to multiRule " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to set rules to multiRule " + e.getMessage());
    }

    // this rule is for this uams's super user, letting it enumerate everything.
    UamsRoleRule uamsSuperuserRoleRule_post = new UamsRoleRule("UamsSuperuserRoleRule",
        "allow only users with uams super role " + uamsSecRoot + "to use data manager");
    // POST super role rule, the first entry in the filter's flow.
    uamsSuperuserRoleRule_post.addRole(uamsSecRoot);
    uamsSuperuserRoleRule_post.addAuthzDirection(UamsDirection.POST);

    // filters the enumerated objects in the POST phase
    EnumObjectFilterRule enumFilterRule = new EnumObjectFilterRule();
    enumFilterRule.addAuthzDirection(UamsDirection.POST);

    UamsOrRulePolicyStrategy orStrategy = new UamsOrRulePolicyStrategy();
    // An or strategy over the super role rule and the multi rule.
    try {
      enumFilterRule.setPolicyAdjudicationStrategy(orStrategy);
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to set strategy to enumFilterRule " + e.getMessage());
    }

    try {
      enumFilterRule.setFlow(new UamsPolicyRule[] { uamsSuperuserRoleRule_post, multiRule });
    } catch (UamsIllegalArgumentException e) {
      throw new UamsOperationException("Failed to set rules to multiRule " + e.getMessage());
    } catch (UamsVerificationException e) {
      throw new UamsOperationException("Failed to set rules to multiRule " + e.getMessage());
    }

    // creating a policy with this rule for the data manager
    UamsStrategyPolicySpec policySpec = new UamsStrategyPolicySpec(1);
    UamsRulePolicy myPolicy = null;
    try {
      // Stored as enumObjectsPolicy, the name that the getObjects resource refers to.
      myPolicy = (UamsRulePolicy) manager.newObject(caller, enumObjPolicyName, policySpec, policyType);
    } catch (UamsException e) {
      throw new UamsOperationException("Failed to create a new object " + e.getMessage());
    }

    try {
      // The PRIOR role rules come first, then the POST filter, in the same order as the enum-names
      // policy.
      myPolicy.addRule(uamsSuperuserRoleRule);
      myPolicy.addRule(roleRule);
      myPolicy.addRule(enumFilterRule);
    } catch (UamsException e) {
      throw new UamsOperationException(UamsException.getNestedMessage(e));
    }

    try {
      if (deleteFirst) {
        try {
          manager.removeObject(caller, enumObjPolicyName, policyType);
        } catch (UamsNotFoundException e) {
        }
      }
      // A duplication error is ignored, as in the other policies, keeping any stored
      // enumObjectsPolicy.
      manager.addObject(caller, myPolicy, policyType);
    } catch (UamsDuplicationException e) {
    } catch (UamsOperationException e) {
      throw e;
    } catch (UamsException e) {
      throw new UamsOperationException(UamsException.getNestedMessage(e));
    }
  }
}
