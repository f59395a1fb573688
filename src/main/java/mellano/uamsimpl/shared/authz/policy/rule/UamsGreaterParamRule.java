/*
 * Parameter rule that supplies a greater-or-equal comparison through checkValues, along with the
 * matching operator text.
 */
package mellano.uamsimpl.shared.authz.policy.rule;

public class UamsGreaterParamRule extends UamsParamRule
{
    static final long serialVersionUID = -8169828863418864985L;
    
    protected String name;
    protected String description = "Check the Parameter Value X to be creater (>=) than the Checked Value Y. Values should be java.lang.Comparable.";

    public UamsGreaterParamRule(String name)
    {
        this.name = name;
    }   
    public UamsGreaterParamRule(String name, String description)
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
    
    protected boolean checkValues(Object paramValue, Object checkValue)
    {
        // Only the parameter value must be Comparable; a value that is not makes the check fail.
        // For example, 5 against 3 gives compareTo > 0, so true, and 3 against 3 gives 0, also
        // true.
        if (paramValue instanceof Comparable)
        {
            return ((Comparable)paramValue).compareTo(checkValue)>=0;
        }
        return false;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
    
    protected String getBinaryOperatorDescription()
    {
        return "more, equal than ";
    }

}
