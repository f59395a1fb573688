package mellano.uamsimpl.shared.authz.policy;

import mellano.uams.storage.UamsObjectSpec;

import java.io.Serializable;

/**
 * Spec of a default policy: an AND policy with one role rule over the given roles (null: no rule).
 */
public class UamsDefaultPolicySpec implements UamsObjectSpec, Serializable
{
    static final long serialVersionUID = -2270617403924722035L;

    private String[] m_roles;

    public UamsDefaultPolicySpec(String[] roles)
    {
        m_roles = roles;
    }

    public String[] getRoles()
    {
        return m_roles;
    }
}
