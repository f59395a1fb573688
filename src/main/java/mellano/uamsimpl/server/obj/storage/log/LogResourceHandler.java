package mellano.uamsimpl.server.obj.storage.log;

import mellano.uams.UamsObject;
import mellano.uams.obj.UamsResource;

/**
 * Handler for resource objects. bringHistory ORs its flags together; for example, a new parent
 * plus new working hours gives 0x01 | 0x04 = 0x05.
 */
public class LogResourceHandler extends LogObjectHandlerImpl{

	/******
	  The Parent Resource has been updated.
	  This value is used in the resourceHistory calculated by the bringHistory method.
	******/
	public static final long PARENT_RESOURCE_UPDATED=0x01;


	/******
	  The Policy of the Resource has been updated.
	  This value is used in the resourceHistory calculated by the bringHistory method.
	******/
	public static final long POLICY_UPDATED=0x02;

	/******
	  The working hours property of the Resource has been updated.
	  This value is used in the resourceHistory calculated by the bringHistory method.
	******/
	public static final long WORKING_HOURS_UPDATED=0x04;

	
	/*
	   String object type
	*/
	public static final String RESOURCE_OBJECT_TYPE="RE";


	/*
	  User constructor
	*/
	public LogResourceHandler(){
		super();
	}


	/*
	  The method compares the old and the new resource object
	  and returns the resource modifications details as long, a list of binary
	  options. Returns 0 if either object is null.
	*/
	public long bringHistory(UamsObject newObject, UamsObject oldObject){
		// With either version missing there is no comparison, so the result is 0.
		if (oldObject==null || newObject==null){
			return 0;
		}
        long resourceHistory = 0;
        UamsResource newRes = (UamsResource)newObject;
        UamsResource oldRes = (UamsResource)oldObject;
        // Parents are compared by name only. Adding or removing a parent, where exactly one side
        // is null, also sets the flag; when both are null it stays clear.
        if (newRes.getParentResource()!=null || oldRes.getParentResource()!=null){
        	if (newRes.getParentResource()!=null && oldRes.getParentResource()!=null){
        		if (!newRes.getParentResource().getName().equals(oldRes.getParentResource().getName())){
        			resourceHistory |= PARENT_RESOURCE_UPDATED; //Parent Resource Modified
        		}	
        	}
        	else{
        		resourceHistory |= PARENT_RESOURCE_UPDATED; //Parent Resource Modified
        	}	
        }
        // Policies are compared with equals. Exactly one null side counts as a change.
        if (newRes.getPolicy()!=null || oldRes.getPolicy()!=null){
        	if (newRes.getPolicy()!=null && oldRes.getPolicy()!=null){
        		if (!newRes.getPolicy().equals(oldRes.getPolicy())){
        			resourceHistory |= POLICY_UPDATED; //New Policy
        		}	
        	}
        	else{
        		resourceHistory |= POLICY_UPDATED; //Policy Modified
        	}	
        }
        // A missing WorkingHours property defaults to "", so absent and empty compare equal. The
        // stored value must be a String, or the cast throws.
        String newTimeLimitStr = (String)newRes.getProperty("WorkingHours","");
        String oldTimeLimitStr = (String)oldRes.getProperty("WorkingHours","");
		if (!newTimeLimitStr.equals(oldTimeLimitStr)){
			resourceHistory |= WORKING_HOURS_UPDATED; //wHours Modified
		}
        return resourceHistory;
	}


	/*
	  Sets the detailed object type.
	  The value "RE" representing resource object is set in the "objectType" field.
	*/
	public void setObjectType(){
	  	// Overwrites the inherited objectType field with "RE".
	  	objectType = RESOURCE_OBJECT_TYPE;
	}


}
