/*
 * Input rule that pulls an object from the access context, as UamsInputObjectRule does, and then
 * reads one public field of it by reflection. The field's value becomes the external value for the
 * inherited check, which stores it in the policy context or denies when it is null.
 */
package mellano.uamsimpl.shared.authz.policy.rule;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAuthorizationContext;

import java.lang.reflect.Field;

public class UamsInputFieldRule extends UamsInputObjectRule
{
    static final long serialVersionUID = -5559474354634582974L;
   
    protected final String rule_description = "Defines the name of the field that holds the external value to be checked.";
    protected String fieldName = null;
    
    public UamsInputFieldRule()
    {
    }
    
    public UamsInputFieldRule(String name)
    {
        super(name);
        // Only this constructor replaces the inherited description; the no-argument one keeps the
        // parent's.
        description = rule_description;
    }   
    public UamsInputFieldRule(String name, String description)
    {
        super(name, description);
    }
    
    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    protected Object getExternalValue(UamsAuthorizationContext authzCtx)
        throws UamsSecurityException, UamsOperationException
    {
        Field field = null;
        Object returnedObj = null;
        
        // The parent looks the object up in the access context under accessCtxExternalKey.
        Object structure = super.getExternalValue(authzCtx);
        // no structure means there is no field value to read
        if (structure == null) {
            return null;
        }
        
        try
        {
            // getField finds only public fields, including inherited ones. A missing field, a null
            // fieldName or an access failure all fall into the catch below.
            field = structure.getClass().getField(fieldName);
            returnedObj = field.get(structure);
            return returnedObj;
        }
        catch (Exception e)
        {
            throw new UamsOperationException("Field: " + fieldName + " was not found or is not public in class: " +
                structure.getClass().getName());
        }        
    }

}
