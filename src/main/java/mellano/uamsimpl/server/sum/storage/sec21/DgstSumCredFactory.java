package mellano.uamsimpl.server.sum.storage.sec21;

import mellano.uams.UamsCredential;
import mellano.uams.UamsOperationException;
import mellano.uamsimpl.server.sum.storage.SumDigestCredential;
import mellano.uamsimpl.shared.utils.Base16;

/**
 * The implementation of the CredentialFactory based on the Digest Uams credential
 * usage.
 */
public class DgstSumCredFactory extends SumCredentialFactory
{
    
    /**
     * text is the Base16 hash produced by getCredentialString. The credential is a
     * DgstUamsCredential whose isExpired returns credExpired. A UamsOperationException is
     * swallowed and null is returned.
     */
    @Override
    public UamsCredential getInstance(String text, boolean credExpired) 
    {
      byte[] hash = Base16.decode(text);
      SumDigestCredential obj = null;
      try 
      {
        obj = new DgstUamsCredential(hash, credExpired);
      } catch( UamsOperationException e) { }            

      return obj;
    }

    @Override
    public boolean isInstanceOf(UamsCredential cred) 
    {
      return cred instanceof DgstUamsCredential;
    }

    /**
     * Only a SumDigestCredential gives a string; every other type gives null.
     */
    @Override
    public String getCredentialString(UamsCredential cred) 
    {
      if (!(cred instanceof SumDigestCredential))
        return null;
      else
        return ((SumDigestCredential) cred).getCredentialString();
    }
    
    /**
     * A digest credential whose isExpired returns the stored flag. equals accepts only other
     * DgstUamsCredential objects.
     */
    private static class DgstUamsCredential extends SumDigestCredential {

      private boolean m_expireFlag;
      
      DgstUamsCredential(byte[] hash, boolean credExpired) throws UamsOperationException
      {
        super(hash);
        m_expireFlag = credExpired;
      }
    
      @Override
      public boolean isExpired() 
      {
        return m_expireFlag;
      }
      
      @Override
      public boolean equals(Object obj) 
      {
          if(!(obj instanceof DgstUamsCredential))
              return false;
          else
              return super.equals(obj);
      }           
    }
}
