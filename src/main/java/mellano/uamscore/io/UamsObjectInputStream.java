package mellano.uamscore.io;

import mellano.uams.UamsException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.StreamCorruptedException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads objects written by UamsObjectOutputStream.
 * Supports serializable, externalizable and wrapped externalizable objects,
 * primitive values, strings and arrays.
 *
 * @see     UamsObjectStreamConstans
 * @see     UamsObjectOutputStream
 * @see     UamsObjectInfo
 * @see     UamsObjectInput
 * @see     UamsSerializable
 */

public class  UamsObjectInputStream extends DataInputStream implements UamsObjectInput,
                                                UamsObjectStreamConstans  {
    	
	Class[] classes = new Class[CN_CLASSES];
	Field[][] m_fields = new Field[CN_CLASSES][];
	public static final int CN_CLASSES = 20;
	
    protected UamsGenericNameMap m_nameMap;
    protected Method allocator = null;
    
    /**
     * Creates an UamsObjectInputStream that reads given stream
     * The method is reading and checking whether the data is UAMS data
     * using the function readStreamHeader
     * 
    * @param in stream
    * @exception IOException if fails to read the stream
     */
    public UamsObjectInputStream (InputStream in) throws IOException{
    	    super(in);
        classes = new Class[CN_CLASSES];
        try {
            m_nameMap = new UamsGenericNameMap();
        } catch (Exception e) {
            System.out.println("Failed: "+e);
            e.printStackTrace();
            throw new IOException (e.toString());
        }
        readStreamHeader();
    }

    /**
     * Reads the magic number and the version from the stream and checks them.
     * Override this method if you have more then one version
        * 
        * @throws IOException if fails to read the header from the stream or the header is wrong
     */
    public void readStreamHeader () throws IOException {
        short magic  = readShort();
        short streamVersion = readShort();
        if ((magic == STREAM_MAGIC) && (streamVersion == STREAM_VERSION))
            return;
        else
            throw new EOFException("Expecting Stream Version codes");
    }

    /**
     * The method deserializes the next object from the stream.
     * The first code must be TC_OBJECT.
     *
     * @return the object read from the stream
     * @throws IOException if fails to parse the Object data from the stream.
     * @throws StreamCorruptedException if the stream is corrupted (i.e. not in UAMS format)
     */
    public final Object readObject () throws IOException  {
    	    int tag = -1;
		
			//The first read code must be a TC_OBJECT
			if((tag = readCode()) != TC_OBJECT)
		    throw new EOFException("Expecting TC_OBJECT code");
			
		int place = lastPlace(classes);
		Object o = null;
		Class cl = readObjectInfo(place);	 	
		UamsObjectInfo curObj = new UamsObjectInfo(readCode(), cl);
		byte code = readCode();

		
		if(code == TC_NULL)
			return readObjectData(o,place);
	        if(code != TC_CLASSDATA)
	            throw new EOFException("Expecting TC_CLASSDATA code");
	    if(!curObj.isSerializable() && !curObj.isExternalizable() && !curObj.isExternalizableW())
	        throw new NotSerializableException(cl == null ? "null" : cl.getName());
	    if(cl != null && !UamsSerializable.class.isAssignableFrom(cl)
	            && !UamsExternalizable.class.isAssignableFrom(cl))
	        throw new NotSerializableException(cl.getName());
	
	        try {			
		        if(cl == null) {
		            throw new NullPointerException("The class not exist");
		        }
		        try {
		            o = cl.newInstance();
		        } catch(Exception iex) {
		            throw new IOException("Failed to instantiate the " + cl.getName() + " object. Error: "
		                + UamsException.getNestedMessage(iex));
		        }
            } catch (Exception e) {
                System.out.println("Failed: Init Wrapper for "+(cl == null ? null : cl.getName())+"class."+e);
                e.printStackTrace();
                if (e instanceof IOException) throw (IOException)e;
                throw new IOException(e.toString());
            }
	            
	       // Read Serializable Object
	       if(curObj.isSerializable()) {
	       	  m_fields[place] = curObj.getFields();
	          return readObjectData(o,place);
	       }
	            
	       // read Externilzable Object
	       UamsExternalizable ext = (UamsExternalizable)o;
	       o = ext.readExternal(this);
	       if(readCode() != TC_EOBJ)
	                throw new EOFException("Expecting TC_EOBJ code");
           if(curObj.isExternalizable())
                return ext;
           return o; 
    }

    /*
     * Read the object info from the stream.
     * The method parser the code TC_CLASSINFO and read the class OID
     * and the class name
     * 
     * @return Class the class instance that is read
     * @throtws IOException if the codes are wrong, it fails to read the OID or the class name
     */
    protected Class readObjectInfo (int place) throws IOException{
        // Read object info.
        if(readCode() != TC_CLASSINFO)
          throw new EOFException("Expecting TC_CLASSINFO code");
        long OID = readLong();
        String className = readUTF();
        Class cl;
        try {
           cl = Class.forName(m_nameMap.getMapName(className), false,
                   UamsObjectInputStream.class.getClassLoader());
        } catch(ClassNotFoundException cnfe) {
            cl = null; 
        }
	    classes[place] = cl;   
	    return cl;
    }
    
    private int lastPlace(Object[] array) {
        int place = 0;
        for(int j=0; j<array.length; j++) {
    	    if (classes[j]==null) {
    	    	place = j;
    	    	break;
    	    }
    	}
        return place;
    }

    /*
     * THe function reads the field data types and the values and sets them for the given object
     * The fields of the object are taken from m_fields at the given place
     *
     *  @param curObj the object whose data should be read from the stream
     *  @param place the index of the object's fields in m_fields
     *
     *  @return Object the deserialized object 
     * */
    protected Object  readObjectData (Object curObj, int place) throws IOException{
 	    int lenFields = readInt();
	    Field[] field = m_fields[place];
	    int known = (field == null) ? 0 : field.length;
	    if (lenFields > known)
	        throw new StreamCorruptedException("Field count " + lenFields + " exceeds " + known);
        for(int i=0; i<lenFields ; i++){
            // Accessible must be true before set field attribute
            field[i].setAccessible(true);
            try {
                String fieldName;
	            int code = readCode();
	            switch (code) {
                case TC_BOOLEAN:
                    fieldName = readUTF();
                    boolean z  = readBoolean();
                    if (fieldName.equals(field[i].getName())){
                    	field[i].setBoolean(curObj, z);
                    }	
                    break;
                case TC_SHORT:
                    fieldName = readUTF();
                    short s = readShort();
                    if (fieldName.equals(field[i].getName())){
                    	field[i].setShort(curObj, s);
                    }	
                    break;
                case TC_CHAR:
                    fieldName = readUTF();
                    char c = readChar();
                    if (fieldName.equals(field[i].getName())){
                    	field[i].setChar(curObj, c);
                    }	
                    break;
                case TC_INT:
                    fieldName = readUTF();
                    int n = readInt();
                    if (fieldName.equals(field[i].getName())){
                    	field[i].setInt(curObj, n);
                    }	
                    break;
                case TC_LONG:
                    fieldName = readUTF();
                    long l  = readLong();
                    if (fieldName.equals(field[i].getName())){
                    	field[i].setLong(curObj, l);
                    }	
                    break;
                case TC_FLOAT:
                    fieldName = readUTF();
                    float f  = readFloat();
                    if (fieldName.equals(field[i].getName())){
                    	field[i].setFloat(curObj, f);
                    }	
                    break;
                case TC_DOUBLE:
                    fieldName = readUTF();
                    double  d = readDouble();
                    if (fieldName.equals(field[i].getName())){
                    	field[i].setDouble(curObj, d);
                    }	
                    break;
                case TC_BYTE:
                    fieldName = readUTF();      
                    byte b = readByte();
                    if (fieldName.equals(field[i].getName())){
                    	field[i].setByte(curObj, b);
                    }	
                    break;
                case TC_STRING:
                    fieldName = readUTF();
                    String str = readUTF ();
                    if (fieldName.equals(field[i].getName())){
                    	field[i].set(curObj, str);
                    }	
                    break;
                case TC_NULL:
                    field[i].set(curObj,null);
                    break;
                case TC_INNEROBJ :
                    fieldName = readUTF();
                    byte cc = readCode();
                    switch(cc){
                        case(TC_PRIMITIVE_OBJ):
                            Object currObj = readPrimitive();
                            field[i].set(curObj , currObj);
                            break;
                        case(TC_ARRAY):                            
                            fieldName = readUTF();                             
                            Object arrObj = readArray();
                            field[i].set(curObj, arrObj);
                            break;
                        default :
                        	Object newObj = readObject();
                            field[i].set(curObj , newObj);
                    }
                    break;
                case TC_ARRAY:
                    fieldName = readUTF();
                    Object arrObj = readArray();
                    field[i].set(curObj, arrObj);
                    break;
              }// Close switch Block
                
              //Set accessible to false at the end of job
              field[i].setAccessible(false);
            }catch (IllegalAccessException iae) {}
          }
          m_fields[place] = field;
          //Read TC_EOBJ code at the end of override Objects data 
          if(readCode() != TC_EOBJ)
              throw new  EOFException("Expecting TC_EOBJ code"); 
          return curObj;
    }

    /*
     * THe function reads the data of an Object array.
     * It is reading the array length and then read data for every object 
     *
     * @return Object Array an instantiate of an array that includes the necessary data
     * */
    public Object readObjArray (int size, String className) throws IOException  {
        Object array = null;
		if(size >= 0) {
		    try {
    		    array = Array.newInstance(m_nameMap.getMapClass(className),size);
            } catch(ClassNotFoundException cnef){
                throw new IOException("Array class not found: " + className);
            }
	    }  else {
	    	if(readCode() != TC_NULL)
	            throw new EOFException("Expecting TC_NULL code");
	    }
        for(int j=0; j<size; j++){
            int code = readCode();
            if (code == TC_PRIMITIVE_OBJ) {
                Array.set(array,j, readPrimitive());
            } else
            if(code == TC_ARRAY) {
                Array.set(array,j, readArray());
            } else {
                Array.set(array,j, readObject());
            }
        }
		return array;
    }

    /*
     * THe function reads the data array: the array class and the array length,
     * and calls the functions readObjArray or readPrimArray according to the type of array (primitive objects arrays or regular objects array) 
     *
     * @return Object the array that was read from the stream
     * @throws IOException if there is a problem with the expected codes
     * */
    public Object readArray () throws IOException {		
        if(readCode() == TC_ARRAYOBJ) {
            String className = readUTF();
			int size = readInt();
            return readObjArray(size,className);
		} else {
            return readPrimArray(readInt());
        }
	}

    /*
     * The class reads the ojbect values from the stream. It reads the type of the object and then reads the value from the stream.
     * @return an Object representation for the read data
     * @throws IOException if fails to read the value from the stream
     * */
    public Object readPrimitive () throws IOException{
        int code = readCode();
        switch (code)    {
            case TC_BOOLEAN:
                return new Boolean(readBoolean());
            case TC_SHORT:
                return new Short(readShort());
            case TC_CHAR:
                return new Character(readChar());
            case TC_INT:
                return new Integer(readInt());
            case TC_LONG:
                return new Long(readLong());
            case TC_FLOAT:
                return new Float(readFloat());
            case TC_DOUBLE:
                return new Double(readDouble());
            case TC_BYTE:
                return new Byte(readByte());
            case TC_STRING:
                return new String(readUTF());
            case TC_NULL:
                return null;
              default:
                throw new EOFException("Expecting Primitive Object Tag code");
            }
    }
    
    /*
     * The function reads an array of primitive values from the stream
     *
     * @return Object that contains the array
     * */
    public Object readPrimArray(int size) throws IOException {
        byte[] arrayB;
        int[] arrayI;
        short[] arrayS;
        boolean[] arrayZ;
        long[] arrayJ;
        double[] arrayD;
        float[] arrayF;
        char[] arrayC;
        
        int code = readCode();
        switch(code) {
            case TC_INT:
                arrayI = new int[size];
                for(int i=0; i<size; i++) 
                    arrayI[i] = readInt();
                return arrayI;
            case TC_BYTE:
                arrayB = new byte[size];
                for(int i=0; i<size; i++) 
                    arrayB[i] = readByte();
                return arrayB;
            case TC_SHORT:
                arrayS = new short[size];
                for(int i=0; i<size; i++) 
                    arrayS[i] = readShort();
                return arrayS;
            case TC_BOOLEAN:
                arrayZ = new boolean[size];
                for(int i=0; i<size; i++) 
                    arrayZ[i] = readBoolean();
                return arrayZ;
            case TC_LONG:
                arrayJ = new long[size];
                for(int i=0; i<size; i++) 
                    arrayJ[i] = readLong();
                return arrayJ;
            case TC_DOUBLE:
                arrayD = new double[size];
                for(int i=0; i<size; i++) 
                    arrayD[i] = readDouble();
                return arrayD;
            case TC_FLOAT:
                arrayF = new float[size];
                for(int i=0; i<size; i++) 
                    arrayF[i] = readFloat();
                return arrayF;
            case TC_CHAR:
                arrayC = new char[size];
                for(int i=0; i<size; i++) 
                    arrayC[i] = readChar();
                return arrayC;
            default:
                return null;
        }
    }

    /*
     * THe function reads a code from the stream
     *
     * @return the read code
     * @throws IOException if the end of the stream is received or the code is out of range 
     * */
    public byte readCode() throws IOException,StreamCorruptedException {		
        byte currCode = 0;
        if(currCode == 0) {
		    int newcode = this.in.read();
		    if(newcode < 0) throw new EOFException("Expecting code");
		    currCode = (byte)newcode;
            switch(currCode) {
                case SC_UAMS_SERIALIZABLE :
                case SC_UAMS_EXTERNALIZABLE_WRAP :
                case SC_UAMS_EXTERNALIZABLE : 
                    return currCode;
                default :
            		if (currCode < TC_BASE || currCode > TC_HASH && currCode > TC_VECTOR)
    	        			throw new  StreamCorruptedException("Type code out of range, is " + currCode);
            }
        }
		return currCode;	
    }  
}
