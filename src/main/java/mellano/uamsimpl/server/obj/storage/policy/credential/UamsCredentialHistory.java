package mellano.uamsimpl.server.obj.storage.policy.credential;

import mellano.uams.UamsObject;
import mellano.uams.UamsVerificationException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class UamsCredentialHistory implements UamsObject, java.io.Serializable {

    /** Object name (login name) */
    protected String uname;
    /** List of digests in uses */
    protected UamsCredentialDigest[] creds = null;
    /** Number of loaded useful credential digests */
    protected int used = -1;
    /** History size used when no size is given */
    protected int MAX_UNLIMIT_SIZE = 50;
    
    public UamsCredentialHistory(String name) {
        super();
        uname = name;
        used = 0;
        creds = new UamsCredentialDigest[MAX_UNLIMIT_SIZE];
    }
    
    public UamsCredentialHistory(String name, int size) {
        super();
        uname = name;
        used = 0;
        setSize(size);
    }

    /**
     * @see mellano.uams.UamsObject#getName()
     */
    @Override
    public String getName() {
        return uname;
    }

    /**
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        UamsCredentialHistory cloned = (UamsCredentialHistory)super.clone();
        cloned.creds =
            (creds == null) ? null : creds.clone();
        return cloned;
    }
    
    /**
     * @see mellano.uams.UamsObject#setName(java.lang.String)
     */
    @Override
    public void setName(String name) {
        // UamsCredentialHistory name can not be changed
    }

    /**
     * @see mellano.uams.UamsObject#verify()
     */
    @Override
    public void verify() throws UamsVerificationException {
        
    }
    
    /**
     * Returns size of credential history.
     * 
     * @return The history size.
     */
    public int getSize() {
        return creds == null ? 0 : creds.length;
    }
    
    /**
     * Sets size of credential history.
     * The most recent stored credential digests that fit into the new size
     * are kept.
     * 
     * @param size The credential digest size to be set.
     */
    public void setSize(int size) {
        if (creds != null && size == creds.length)
            return;
        
        UamsCredentialDigest[] newCreds = 
            new UamsCredentialDigest[size];
        
        if (creds != null) {
            
            boolean isIncreased = size > creds.length;  
            
            int from = isIncreased ? 
                    0 : 
                    (used > size ? used - size : 0);
            
            int len = used - from;        
            System.arraycopy(creds, from, newCreds, 0, len);
            
            used = isIncreased ? 
                    used :
                    (size > used ? used : size);
        }
        
        this.creds = newCreds;
    }
    
    /**
     * Tells if the history contains given credential digest.
     * 
     * @param credDigest to be checked.
     * @return <code>true</code> - if given credential digest exists,
     * <code>false</code> - if does not.
     */
    public boolean contains(UamsCredentialDigest credDigest) {
        if (creds == null || credDigest == null)
            return false;
        
        for (int i = 0; i < used; i++) {
            if (creds[i].isEqual(credDigest))
                return true;
        }
        
        return false;
    }
    
    /**
     * Adds a credential digest to the history.
     * If there is enough available space new digest will be added, 
     * otherwise the oldest digest is dropped and the new one is appended.
     * 
     * @param cred Cedential digest to be added.
     */
    public void add(UamsCredentialDigest cred) {
        if (used < creds.length) {
            creds[used++] = cred;
        } else {
            // shift out the oldest element and append at the end
            for (int i=1; i < creds.length; i++) {
                creds[i-1] = creds[i];
            }
            
            creds[creds.length-1] = cred;
        }
    }
    
    /**
     * Gets all digests from history.
     * 
     * @return The array of UamsCredntialDigest. 
     */
    public UamsCredentialDigest[] getDigests() {

        int len = creds == null ? 0 : used;
        
        UamsCredentialDigest[] digests = new UamsCredentialDigest[used];
        
        for (int i = 0; i < used; i++) {
            try {
                digests[i] =  (UamsCredentialDigest)creds[i].clone();
            } catch (CloneNotSupportedException cnex) {
                return null;
            }
        }
        
        return digests;
    }
    
    
    private void writeObject(ObjectOutputStream stream) 
    throws IOException {
        stream.writeUTF(uname);
        stream.writeInt(creds.length);
        stream.writeInt(used);
        for (int i = 0; i < used; i++) {
            stream.writeObject(creds[i]);
        }
    }
    
    private void readObject(ObjectInputStream stream) 
    throws IOException, ClassNotFoundException {
        uname = stream.readUTF();
        int len = stream.readInt();
        used = stream.readInt();
        creds =  new UamsCredentialDigest[len];
        for (int i = 0; i < used; i++) {
            creds[i] = (UamsCredentialDigest)stream.readObject(); 
        }
    }
}
