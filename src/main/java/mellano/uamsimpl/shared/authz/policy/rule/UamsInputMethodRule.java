/*
 * Input rule that pulls an object from the access context and calls one of its public no-argument
 * methods by reflection, using the return value as the external value. A null return lets the
 * inherited check deny. Any lookup or invocation failure is logged and thrown as a security
 * exception.
 */
package mellano.uamsimpl.shared.authz.policy.rule;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.lang.reflect.Method;

public class UamsInputMethodRule extends UamsInputObjectRule
{
    static final long serialVersionUID = 3827307417909690668L;
   
    protected final String rule_description = "Defines the name of the method that returns the external value to be checked.";
    protected String methodName = null;
    
    public UamsInputMethodRule()
    {
    }
    
    public UamsInputMethodRule(String name)
    {
        super(name);
        description = rule_description;
    }   
    public UamsInputMethodRule(String name, String description)
    {
        super(name, description);
    }
    
    public String getMethodName()
    {
        return methodName;
    }

    public void setMethodName(String methodName)
    {
        this.methodName = methodName;
    }

    protected Object getExternalValue(UamsAuthorizationContext authzCtx)
        throws UamsSecurityException, UamsOperationException
    {
        Method method = null;
        Object returnedObj = null;
        // Unlike the field variant, a null object is not returned early: structure.getClass() then
        // throws inside the try, and the catch reports that no class was defined.
        Object structure = super.getExternalValue(authzCtx);
        try
        {
            // Passing null as the parameter types asks for a method with no parameters, and null
            // arguments invoke it with none.
            method = structure.getClass().getMethod(methodName, null);
            returnedObj = method.invoke(structure, null);
            return returnedObj;
        }
        catch (Exception e)
        {
            UamsSecurityException se = null;
            // Picks the message by whether an object was found; the exception is logged before it
            // is thrown, so the failure appears in the authorization log.
            if (structure != null && structure.getClass() != null)
            {
                se = new UamsSecurityException("Method: " + methodName +
                    " with no input parameters was not found in class: " + structure.getClass().getName());
            } else
            {
                se = new  UamsSecurityException("Method: " + methodName + 
                    " with no input parameters was found. No class was defined.");
            }
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, se);
            throw se;
        }        
    }

}
