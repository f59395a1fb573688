package mellano.uamsimpl.shared.authz.policy;

import mellano.uams.storage.UamsObjectSpec;

import java.io.Serializable;

/**
 * Spec of a new rule policy with its adjudication strategy: 0 = AND, 1 = OR.
 */
public class UamsStrategyPolicySpec implements UamsObjectSpec, Serializable
{
    static final long serialVersionUID = 3517316407212410870L;

    private int m_strategy;

    public UamsStrategyPolicySpec(int strategy)
    {
        m_strategy = strategy;
    }

    public int getStrategy()
    {
        return m_strategy;
    }
}
