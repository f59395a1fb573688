/*
 * Parameter rule that supplies a less-or-equal comparison through checkValues, along with the
 * matching operator text.
 */
package mellano.uamsimpl.shared.authz.policy.rule;

/**
 * Less X than Y
 */
public class UamsLessParamRule extends UamsParamRule
{
    static final long serialVersionUID = -4222881228061052942L;
    
    protected String name;
    protected String description = "Check the Parameter Value X to be less (<=) than the Checked Value Y. Values should be java.lang.Comparable.";

    public UamsLessParamRule(String name)
    {
        this.name = name;
    }   
    public UamsLessParamRule(String name, String description)
    {
        this.name = name;
        this.description = description;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    protected boolean checkValues(Object paramValue, Object checkValue)
    {
        // A parameter value that is not Comparable fails the check. For example, 2 against 5 gives
        // compareTo < 0, so true; 5 against 5 gives 0, also true; 7 against 5 gives false.
        if (paramValue instanceof Comparable)
        {
            return ((Comparable)paramValue).compareTo(checkValue)<=0;
        }
        return false;
    }
    
    protected String getBinaryOperatorDescription()
    {
        return "less, equal than ";
    }

}
