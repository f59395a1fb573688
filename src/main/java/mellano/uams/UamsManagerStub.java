package mellano.uams;

import java.security.Principal;

/**
 * This class is a stub implementation of UamsManager interface. It doesn't perform 
 * any actual actions, but only throws UamsNotImplementedException exception for each call. 
 * This class is used as a UamsManager implementation if none of UAMS managers is 
 * implemented to be used by UAMS runtime for any manager calls. 
 * <br> 
 *
 */
final class UamsManagerStub implements UamsManager {
   
    private static final String EXCEPTION_MSG = "UAMS Manager is not specified. Default manager stub is used";
    
    /**
     * Generic manager throwing UamsNotImplementedException.
     * 
     * @param owner 
     * @return Object session
     * @throws UamsNotImplementedException
     */
    public Object openUamsSession(Principal owner) throws UamsNotImplementedException
    {
        throw new UamsNotImplementedException(EXCEPTION_MSG);
    }
    
    /**
     * Generic manager throwing UamsNotImplementedException.
     *
     *@param session 
     *@throws UamsNotImplementedException
     */
    public void closeUamsSession(Object session) throws UamsNotImplementedException
    {
        throw new UamsNotImplementedException(EXCEPTION_MSG);
    }

    /**
     *Generic manager throwing UamsNotImplementedException.
     *
     *@param session
     *@param user
     *@throws UamsNotImplementedException
     */
    public void addUser(Object session,UamsUser user) throws UamsNotImplementedException
    {
        throw new UamsNotImplementedException(EXCEPTION_MSG);
    }

    /**
     *Generic manager throwing UamsNotImplementedException.
     *
     *@param session
     *@param name
     *@throws UamsNotImplementedException
     */
    public void removeUser(Object session,String name) throws UamsNotImplementedException
    {
        throw new UamsNotImplementedException(EXCEPTION_MSG);
    }

    /**
     *Generic manager throwing UamsNotImplementedException.
     *
     *@param session
     *@param principal
     *@throws UamsNotImplementedException
     */
    public void removeUser(Object session,Principal principal) throws UamsNotImplementedException
    {
        throw new UamsNotImplementedException(EXCEPTION_MSG);
    }

    /**
     *Generic manager throwing UamsNotImplementedException.
     *
     *@param session
     *@param name
     *@throws UamsNotImplementedException
     */
    public UamsUser getUser(Object session,String name) throws UamsNotImplementedException
    {
        throw new UamsNotImplementedException(EXCEPTION_MSG);
    }

    /**
     *Generic manager throwing UamsNotImplementedException.
     *
     *@param session
     *@param principal
     *@throws UamsNotImplementedException
     */
    public UamsUser getUser(Object session,Principal principal) throws UamsNotImplementedException
    {
        throw new UamsNotImplementedException(EXCEPTION_MSG);
    }

    /**
     *Generic manager throwing UamsNotImplementedException.
     *
     *@param session
     *@param user
     *@throws UamsNotImplementedException
     */
    public void setUser(Object session,UamsUser user) throws UamsNotImplementedException
    {
        throw new UamsNotImplementedException(EXCEPTION_MSG);
    }

    /** 
     *Generic manager throwing UamsNotImplementedException.
     *
     *@param session  
     *@param filter  
     *@param max    
     *@return UamsEnumeration 
     *@throws UamsNotImplementedException
     */
    public UamsEnumeration getUsers(Object session,String filter,long max) throws UamsNotImplementedException
    {
        throw new UamsNotImplementedException(EXCEPTION_MSG);
    }

    /**
     *Generic manager throwing UamsNotImplementedException.
     *
     *@param session  
     *@param role 
     *@throws UamsNotImplementedException
     */
    public void addRole(Object session,UamsRole role) throws UamsNotImplementedException
    {
        throw new UamsNotImplementedException(EXCEPTION_MSG);
    }

    /**
     *Generic manager throwing UamsNotImplementedException.
     *
     *@param session  
     *@param name 
     *@throws UamsNotImplementedException
     */
    public void removeRole(Object session,String name) throws UamsNotImplementedException
    {
        throw new UamsNotImplementedException(EXCEPTION_MSG);
    }

    /**
     *Generic manager throwing UamsNotImplementedException.
     *
     *@param session  
     *@param role 
     *@throws UamsNotImplementedException
     */
    public void removeRole(Object session,Principal role) throws UamsNotImplementedException
    {
        throw new UamsNotImplementedException(EXCEPTION_MSG);
    }

    /**
     *Generic manager throwing UamsNotImplementedException.
     *
     *@param session  
     *@param role 
     *@throws UamsNotImplementedException
     */
    public UamsRole getRole(Object session,Principal role) throws UamsNotImplementedException
    {
        throw new UamsNotImplementedException(EXCEPTION_MSG);
    }

    /**
     *Generic manager throwing UamsNotImplementedException.
     *
     *@param session  
     *@param role 
     *@throws UamsNotImplementedException
     */
    public UamsRole getRole(Object session,String role) throws UamsNotImplementedException
    {
        throw new UamsNotImplementedException(EXCEPTION_MSG);
    }

    /**
     *Generic manager throwing UamsNotImplementedException.
     *
     *@param session  
     *@param role 
     *@throws UamsNotImplementedException
     */
    public void setRole(Object session,UamsRole role) throws UamsNotImplementedException
    {
        throw new UamsNotImplementedException(EXCEPTION_MSG);
    }

    /**
     *Generic manager throwing UamsNotImplementedException.
     *
     *@param session  
     *@param filter 
     *@param max 
     *@return UamsEnumeration 
     *@throws UamsNotImplementedException
     */    
    public UamsEnumeration getRoles(Object session,String filter,long max) throws UamsNotImplementedException
    {
        throw new UamsNotImplementedException(EXCEPTION_MSG);
    }

}
