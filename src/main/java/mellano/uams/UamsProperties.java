package mellano.uams;

import mellano.uamscore.io.UamsExternalizable;
import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;
import mellano.uamscore.io.UamsWHash;

import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Class UamsProperties used for puproses of UamsUser, UamsRole and UamsCredential objects properties management.
 * 
<p>The UamsProperties class extends Hashtable class, and allows to operate with names 
   and values represented by java.lang.Object items.
   Arbitrary names and values are allowed for UAMS properties.
   Property names are up to UAMS definitions and must not be set neither duplicated by I&BB.</p>
   
<p>The UamsProperties class is purely designed for internal use by UAMS User, Role and Credential objects. 
   Therefore, UamsProperties should not be a part of and is not an issue of SPI.
   However, in this realisation, UamsProperties is still shipped with SPI classes as a reserved class.</p>  

<p>Nevertheless, it may be necessary to use UamsProperties class object, if it returned by some
   UamsUser, UamsRole or UamsCredential class method.</p>   
 */
public class UamsProperties extends Hashtable implements UamsExternalizable,UamsVerifiable, Serializable,Cloneable  {
    
    public static final String PASSWORD = "password";
    public static final String PASS = "pass";
    public static final String PWD = "pwd";

    static final long serialVersionUID = 867246892848650130L;
    
    /**
    * This method will initiate verify in case special verification rules 
    * are needed.
    *
    * @throws UamsVerificationException 
    *
    */
    public void verify() throws UamsVerificationException {}

    /**
    * This method will be used by the UAMS runtime, but will be overridden
    * if the  UAMS implementation uses an  different legacy persistent
    * storage.
    *
    * @param out An UamsObjectOutput object to be used from inside the method
    * to serialize itself.
    *
    * @see readExternal.
    *
    * @throws IOException in case the output stream 
    */  
    public void writeExternal(UamsObjectOutput out) throws IOException {
        UamsWHash writer = new UamsWHash(this);
        writer.writeExternal(out);
    }  
    
    /**
    * This method will be used by the UAMS runtime, but will be overridden
    * if  the  UAMS implementation uses a different legacy persistent
    * storage.
    *
    * @param in An UamsObjectInput object to be used from inside the method 
    * to deserialize itself.
    *
    * @see writeExternal.
    *
    * @throws IOException in case the input stream is in an unexpected state.
    */  
    public Object readExternal(UamsObjectInput in) throws IOException {
        UamsWHash reader = new UamsWHash();

        Hashtable hash = (Hashtable)reader.readExternal(in);
        putAll(hash);

        return this;
    }

    /**
     * Returns a rapresentation of Hashtable in string format.
     * Values of keys ending with password, pass or pwd are masked.
     * @return String string rapresentation of Hashtable
     */
    public synchronized String toString() {
        StringBuffer sb = new StringBuffer("Properties :\n");
        String key, val;

        for (Iterator iter = entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            key = entry.getKey().toString();
            val = entry.getValue().toString();
            if (key.toLowerCase().endsWith(PASSWORD) || key.toLowerCase().endsWith(PASS) || key.toLowerCase().endsWith(PWD)) {
                StringBuffer newValue = new StringBuffer(val);
                for (int i=0; i < val.length(); i++) {
                    newValue.setCharAt(i, '*');
                }
                val = newValue.toString();
            }
            sb.append("\t").append(key).append("=").append(val).append("\n");
        }
        return sb.toString();
    }
}
