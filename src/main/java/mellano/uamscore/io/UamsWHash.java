/*
 * Marshals a Hashtable with String keys. writeExternal emits TC_HASH, the entry count, then for
 * each entry TC_STRING, the key and the value, and readExternal checks the same codes in the same
 * order to rebuild a new Hashtable. Values are sent as primitives, arrays or nested objects
 * depending on their runtime type.
 */
package mellano.uamscore.io;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UamsWHash implements UamsExternalizableWrapper {
   protected Hashtable m_hash;
   /**
    * C'tor
    */
   public UamsWHash() { this(null); }

   /**
    * C'tor
    * @param hash Hash Table to wrap
    */
   public UamsWHash(Object hash) {  
	  m_hash = (Hashtable)hash;
   }

   /**
    * @see mellano.uamscore.io.UamsExternalizableWrapper#writeExternal(UamsObjectOutput)
    */
   public void writeExternal(UamsObjectOutput out) throws IOException {
	   out.writeCode(UamsObjectStreamConstans.TC_HASH);
       //Marshal the hash
	   int len = m_hash.size();
	   out.writeInt(len);
	   Set s = m_hash.entrySet();
	   Iterator i = s.iterator();	   
	   while(i.hasNext()) {
		   Map.Entry entry = (Map.Entry) i.next();		   
		   // Keys must be Strings; any other key type fails this cast.
		   String str = (String) entry.getKey();
	   out.writeCode(UamsObjectStreamConstans.TC_STRING);
	   out.writeUTF( str ); //Key
	   Object obj     = entry.getValue();
	   Class  cl      = obj.getClass();
	   //Primitive object
	       if (UamsObjectInfo.isPrimitiveObj(obj)) {
		   // Unlike the array and object branches, no type code is written here, while
		   // readExternal expects TC_PRIMITIVE_OBJ before a primitive value.
		   out.writePrimitive(obj);
	       } else {
		   if (cl.isArray()) {
		   out.writeCode(UamsObjectStreamConstans.TC_ARRAY);
		   String tmp = null;
		   out.writeArray ( obj, tmp );
	       } else {
		   out.writeCode(UamsObjectStreamConstans.TC_OBJECT);
		   out.writeObject(obj);
	    
	       }
	       }	   
        }
	   
     }

    /**
     * @see mellano.uamscore.io.UamsExternalizableWrapper#readExternal(UamsObjectInput)
     */
    public Object readExternal(UamsObjectInput in) throws IOException {
	if (in.readCode()!=UamsObjectStreamConstans.TC_HASH)
	    throw new EOFException("Expecting TC_HASH code");
	int len = in.readInt();
	// The count read from the stream sizes the table; a negative count makes the Hashtable
	// constructor throw IllegalArgumentException.
	m_hash = new Hashtable(len);
	for (int i=0;i<len;i++) {
	    //Read key
	    if (in.readCode()!=UamsObjectStreamConstans.TC_STRING)
		throw new EOFException("Expecting TC_STRING code");
	    String key = in.readUTF();
	    int code = -1;
	    switch(code=in.readCode()) {
	    case UamsObjectStreamConstans.TC_PRIMITIVE_OBJ:
		m_hash.put(key,in.readPrimitive());
		break;
	    case UamsObjectStreamConstans.TC_OBJECT:
		m_hash.put(key,in.readObject());
	        break;
	    case UamsObjectStreamConstans.TC_ARRAY:
		m_hash.put(key,in.readArray());
		break;
	    default:
		// Any code other than the three value kinds aborts the read with an EOFException, even
		// though the stream has not ended.
		throw new EOFException("Unexpected  code: "+code);
	    }
	}
	return m_hash;
    }


    }
