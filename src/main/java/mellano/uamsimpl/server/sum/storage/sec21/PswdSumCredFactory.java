/*
 * Treats the stored credential text as a plain password. getInstance wraps it in a password
 * credential whose expiry comes from the caller's flag rather than from any date.
 */
package mellano.uamsimpl.server.sum.storage.sec21;

import mellano.uams.UamsCredential;
import mellano.uams.UamsPasswordCredential;

public class PswdSumCredFactory extends SumCredentialFactory 
{

    @Override
    public UamsCredential getInstance(String text, boolean passExpred) 
    {
       return new PswdUamsCredential(text, passExpred);
    }

    @Override
    public boolean isInstanceOf(UamsCredential cred) 
    {
        return cred instanceof PswdUamsCredential;
    }

    /**
     * Accepts any UamsPasswordCredential, while isInstanceOf accepts only credentials built by
     * getInstance. Any other type yields null.
     */
    @Override
    public String getCredentialString(UamsCredential cred) 
    {
        if (!(cred instanceof UamsPasswordCredential))
            return null;
        else 
            return ((UamsPasswordCredential) cred).getPassword();
    }
    
    private static class PswdUamsCredential extends UamsPasswordCredential {

        /**
         * Fixed at construction, and isExpired reports it unchanged.
         */
        private boolean m_expireFlag;
        
        PswdUamsCredential(String password, boolean passExpired)
        {
            super(password);
            m_expireFlag = passExpired;            
        }
      
        @Override
        public boolean isExpired() 
        {
          return m_expireFlag;
        }   
        
        /**
         * Two credentials are equal only when the inherited comparison holds and their expiry
         * flags also match.
         */
        @Override
        public boolean equals(Object obj) 
        {
            if(!(obj instanceof PswdUamsCredential))
                return false;
            PswdUamsCredential puc= (PswdUamsCredential)obj;

            return super.equals(obj) && (m_expireFlag == puc.m_expireFlag);
        }
    }
}
