package mellano.uamscore.io;

import java.util.Hashtable;
import java.util.Vector;

/**
 *  Contans Stream version and tag definition for UAMS streams
 *
 *  Stream Version Code: 
 *
 *  Short       Short
 *  Magic ID    Version ID
 *
 * @see     UamsObjectInputStream
 * @see     UamsObjectOutputStream
 */
public interface UamsObjectStreamConstans {

    /**
     * Magic number that is written to the stream header.
     */
    public final static short STREAM_MAGIC = (short)0xaced;

    /**
     * Stream version written after the magic number.
     */
    public final static short STREAM_VERSION = (short)0x0001;
   
    /**
     * First tag value.
     */
    public final static byte TC_BASE = 0x60;

    /**
     * Type codes.
     */
    public final static byte TC_BYTE = TC_BASE + 1;
    public final static byte TC_CHAR = TC_BASE + 2;
    public final static byte TC_DOUBLE = TC_BASE + 3;
    public final static byte TC_FLOAT = TC_BASE + 4;
    public final static byte TC_INT = TC_BASE + 5;
    public final static byte TC_LONG = TC_BASE + 10;
    public final static byte TC_SHORT = TC_BASE + 11;
    public final static byte TC_BOOLEAN = TC_BASE + 12;
    public final static byte TC_PRIMITIVE_ARRAY = TC_BASE + 13;
    public final static byte TC_ARRAYOBJ= TC_BASE + 14;
    public final static byte TC_INNEROBJ= TC_BASE + 15;
    public final static byte TC_CLASSINFO = TC_BASE + 16;
    public final static byte TC_CLASSDATA = TC_BASE + 17;
    public final static byte TC_OBJECT = TC_BASE + 18;
    public final static byte TC_STRING = TC_BASE + 19;
    public final static byte TC_ARRAY = TC_BASE + 20;
    public final static byte TC_EXCEPTION = TC_BASE + 21;
    public final static byte TC_LONGSTRING = TC_BASE + 26;
    public final static byte TC_NULL = TC_BASE + 27;
    public final static byte TC_EOBJ = TC_BASE + 28;
    public final static byte TC_PRIMITIVE_OBJ = TC_BASE + 29;
    public final static byte TC_HASH = TC_BASE + 30;
    public final static byte TC_VECTOR = TC_BASE + 31;

    /**
     * Object kind codes written after the class info.
     */
    public final static byte SC_WRITE_METHOD = 1;
    public final static byte SC_UAMS_SERIALIZABLE = 2;
    public final static byte SC_UAMS_EXTERNALIZABLE_WRAP = 3;
    public final static byte SC_UAMS_EXTERNALIZABLE = 4;
    public final static int HASH_SIZE = 2;
    
    //Formated as: wrapped class, wrapper class name
    public final static Entry[] WRAPPERS_NAME = new Entry[] { 
        new Entry (java.util.Hashtable.class,"mellano.uamscore.io.UamsWHash"),  
        new Entry (java.lang.Class.class,"mellano.uamscore.io.UamsWClass"),
        new Entry (java.util.Vector.class,"mellano.uamscore.io.UamsWVector")};
    
    // Formated as: Java class, mapped name
    public final static Entry[] CLASSES_MAP = new Entry[] {
        new Entry (java.lang.Byte.class, "byte"),
        new Entry (java.lang.Short.class, "short"),
        new Entry (java.lang.Character.class,"character"),
        new Entry (java.lang.Integer.class,"integer"),
        new Entry (java.lang.Long.class,"long"),
        new Entry (java.lang.Double.class,"double"),
        new Entry (java.lang.Float.class,"float"),
        new Entry (java.lang.String.class, "string"),
        new Entry (java.lang.Boolean.class, "boolean"),
        new Entry (java.lang.Object.class, "object")
    };
    
    class Entry {
        Class cl;
        String name;
            
        Entry (Class clazz, String label) {
            cl = clazz;
            name = label;
        }
    }
   
 }
