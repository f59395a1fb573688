package mellano.uamsimpl.server.obj.storage.log;

import mellano.uams.UamsObject;
import mellano.uams.UamsRole;

/**
 * Handler for role objects; ROLES_UPDATED is the only change flag it can report.
 */
public class LogRoleHandler extends LogObjectHandlerImpl{

	/******
	  The roles have been updated.
	  This value is used in the roleHistory calculated by the bringHistory method.
	******/
	public static final long ROLES_UPDATED=0x01;

	/*
	   String object type
	*/
	public static final String ROLE_OBJECT_TYPE="RO";


	/*
	  User constructor
	*/
	public LogRoleHandler(){
		super();
	}


	/*
	  The method compares the old and the new role object
	  and returns the role modifications details as long, a list of binary
	  options. Returns 0 if either object is null.
	*/
	public long bringHistory(UamsObject newObject, UamsObject oldObject){
		// With either version missing there is no comparison, so the result is 0.
		if (oldObject==null || newObject==null){
			return 0;
		}
        long roleHistory = 0;
        // Both objects must be UamsRole instances; anything else throws ClassCastException here.
        UamsRole newRole = (UamsRole)newObject;
        UamsRole oldRole = (UamsRole)oldObject;
        // The comparison is done by the inherited rolesUpdated; only its boolean result is
        // recorded.
        if (rolesUpdated(newRole,oldRole)){
        	roleHistory |= ROLES_UPDATED; //Roles Modified
        }
        return roleHistory;
	}


	/*
	  Sets the detailed object type.
	  The value "RO" representing role object is set in the "objectType" field.
	*/
	public void setObjectType(){
	  	// Overwrites the inherited objectType field with "RO".
	  	objectType = ROLE_OBJECT_TYPE;
	}
	

}
