package mellano.uamscore.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 *  UamsObjectOutputStream
 *
 *     Gets serializable object and writes it to the stream.
 *     Supports Externilizable, Externalizable W and Serializable objects.
 *     Objects that are not UamsSerializable are written through a wrapper (see initWrapper).
 *
 * @see     UamsObjectStreamConstans
 * @see     UamsObjectInputStream
 * @see     UamsObjectInfo
 * @see     UamsObjectOutput
 * @see     UamsSerializable
 */

public class UamsObjectOutputStream extends DataOutputStream implements UamsObjectOutput,
                                            UamsObjectStreamConstans {
    protected UamsGenericNameMap m_nameMap;
    
    /** 
     * Creates UamsObject OutputStream.
  	 *
     * @param out OutputStream where the serialized objects wiil be sent
     * @exception IOException if fails to create the stream (i.e. couldn't initialize the GenericNameMap)
     */
    public UamsObjectOutputStream (OutputStream out) throws IOException {
        super(out);
        try {
            m_nameMap = new UamsGenericNameMap();
        } catch (Exception e) {
          StringWriter sw = new StringWriter();
            sw.write("Failed: ");
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            throw new IOException (sw.getBuffer().toString());
        }
        writeStreamHeader();
    }
    
    /**
     * In general we don't override the method but can use it when we have more then one stream version
     * The method is called when the stream is created and writes the Magic id and the version id to 
     * the stream (short)
     *
     * @exception IOException of fails to write the data
     */
    public void writeStreamHeader () throws IOException {
        writeShort(STREAM_MAGIC);
        writeShort(STREAM_VERSION);
    }

    /*
     * If the passed object is not UamsSerializable we create the wraping object.
     *
     * @param clazz the class of the object to be serialized
     * @param obj the object to be serialized
     *
     * @exception  NotSerializableException of there is no possibility for generating an externilizable object
     */
    public final Object getSerializableObject (Class clazz, Object obj) throws NotSerializableException {
        Object ser = (obj instanceof UamsSerializable?obj:initWrapper(clazz,obj) );
        if (ser == null)
            throw new NotSerializableException(clazz.getName());
        return ser;
    }
   
    /** 
    *   THe method serializes the object to the stream.
    *   If the given object is not UamsSerializable the method calls the
    *   initWrapper method that tries to generate a wrapper object to be serialized. 
    *  
    *  Then it calls writeObjectHeader that writes the class info of the object.
    *  If the object is Serializable it calls writeObjectData for writing the values of the object,
    *  else it calls writeExternal
    *
    * @param obj the object to be serialized
    * @exception IOException in case the writing the object data fails
     */
    public final void writeObject (Object obj) throws IOException  {
        obj = getSerializableObject(obj.getClass(), obj);
        Class curclass = obj.getClass();
        UamsObjectInfo currObjInfo = writeObjectHeader(curclass, true);
        // write the object header with the object info.
        if(currObjInfo.isSerializable()) {
            writeCode(SC_UAMS_SERIALIZABLE);
            writeCode(TC_CLASSDATA);
            //write the object data
            writeObjectData(currObjInfo , obj);
        } else {
            if (currObjInfo.isExternalizable()) {
                writeCode(SC_UAMS_EXTERNALIZABLE);
            } else if (currObjInfo.isExternalizableW()) {
                writeCode(SC_UAMS_EXTERNALIZABLE_WRAP);
            } else {
                writeCode(TC_OBJECT);
            }
            writeCode(TC_CLASSDATA);
            // write the externilzable object
            UamsExternalizable ext = (UamsExternalizable)obj;
            ext.writeExternal(this);
        }
        writeCode(TC_EOBJ);
        flush();
    }
    
    /*
     * The method writes TC_OBJECT and the class info of the given class.
     *
     * @param clazz the class of the object whose header will be written to the stream
     * @param doCheck whether to check that the class is serializable or externalizable
     *
     * @exception NotSerializableException if doCheck is set and the class is neither serializable nor externalizable
     */
    protected UamsObjectInfo writeObjectHeader (Class clazz, boolean doCheck) throws IOException {
        UamsObjectInfo currObjInfo = new UamsObjectInfo(clazz, 0L, m_nameMap);
        if(doCheck) {
            if(!currObjInfo.isSerializable() && !currObjInfo.isExternalizable() && !currObjInfo.isExternalizableW())
                throw new NotSerializableException(currObjInfo.getClassName());
        }
        writeCode(TC_OBJECT);
        writeObjectInfo(currObjInfo);
        return currObjInfo;
    }	

    /*
     * THe function writes the object data to the stream after the object and the fields values are checked through the Object Info. 
     * 
     * @param currObj the object info of the object to be serialized, that contains the fields and all the data of the class of the object
     * @param obj the object to be serialized
     * 
     * @exception IOException if fails to write at least one part of the data
     */
    private void writeObjectData (UamsObjectInfo currObj , Object obj ) throws IOException {
        Field[] fields = currObj.getFields();            
        int len = currObj.fieldTypecodes == null ? 0 : currObj.fieldTypecodes.length;
        writeInt(len);
        for (int i=0; i < len; i++) {
            //Set field accessible to true
            fields[i].setAccessible(true);
            Object o = null;
            try {
                switch (currObj.fieldTypecodes[i]) {
                    case 'Z' :
                        writeCode(TC_BOOLEAN);
                        writeUTF(fields[i].getName());
                        writeBoolean (fields[i].getBoolean(obj));
                        break;
                    case 'S' :
                        writeCode(TC_SHORT);
                        writeUTF(fields[i].getName());
                        writeShort(fields[i].getShort(obj));
                        break;
                    case 'C' :
                        writeCode(TC_CHAR);
                        writeUTF(fields[i].getName());
                        writeChar((int)fields[i].getChar(obj));
                        break;
                    case 'I':
                        writeCode(TC_INT);
						writeUTF(fields[i].getName());
                        writeInt (fields[i].getInt(obj));
                        break;
                    case 'J':
                        writeCode(TC_LONG);
						writeUTF(fields[i].getName());
                        writeLong (fields[i].getLong(obj));
                        break;
                    case 'F':
                        writeCode(TC_FLOAT);
						writeUTF(fields[i].getName());
                        writeFloat (fields[i].getFloat(obj));
                        break;
                    case 'D':
                        writeCode(TC_DOUBLE);
						writeUTF(fields[i].getName());
                        writeDouble (fields[i].getDouble(obj));			
                        break;
                    case 'B':
                        writeCode(TC_BYTE);
						writeUTF(fields[i].getName());
                        writeByte(fields[i].getByte(obj));
                        break;
                    case 'L':
                        o = fields[i].get(obj);
                     	writeCode(TC_INNEROBJ);
						writeUTF(fields[i].getName());
                        if(o!=null) {
                             if(UamsObjectInfo.isPrimitiveObj(o)) 
                                 writePrimitive(o);
                             else if(UamsObjectInfo.isArrayObj(o)) {
                                  writeArray(o,fields[i].getName());
                             } else {
                                writeCode(TC_OBJECT); 
                                writeObject(o);
                             }
                        } else {
                            writeCode(TC_OBJECT); 
                            writeNullObject(fields[i].getType(),o);
                        }
                        break;
                    case '[':
                        o = fields[i].get(obj);
                        writeArray(o,fields[i].getName());
                        break;
                }// Close switch Block

                // Return the accessible field to false
                fields[i].setAccessible(false);
            } catch (IllegalAccessException iae) {}
        }
    }

    /*
     * Writes the given object array to the stream
     *
     * @param o is the object array to be serialized
     * @param type is the class of the array
     *
     * @exception IOException fail to serialize the object
     */

    public void writeObjArray (Object o, Class type) throws IOException  {
        writeCode(TC_ARRAYOBJ);
        String s = m_nameMap.getName(type.getComponentType());
        writeUTF(s);
        int size = Array.getLength(o);
 		writeInt(size);
        for(int j=0; j<size; j++) {
            Object arrObj = Array.get(o,j);
            if( arrObj != null) {
                if(UamsObjectInfo.isPrimitiveObj(arrObj.getClass())) {
                    writePrimitive(arrObj);
                } else {
                    if (arrObj.getClass().isArray()) {
                        writeCode(TC_ARRAY);
                        String temp = null;
                        writeArray(arrObj,temp);
               		} else {
               			writeCode(TC_OBJECT);
               			writeObject(arrObj);
               		}
           		}
            } else {
                if(UamsObjectInfo.isPrimitiveObj(type)) {
                	writeCode(TC_PRIMITIVE_OBJ);
                    writeCode(TC_NULL);
                }
                else {
                    writeCode(TC_OBJECT);
                    writeNullObject(o.getClass().getComponentType(), arrObj);
                }
							
            }
        }
    }
	
    /*
     * Writes the passed object. It calles to functions writeObjArray or writePrimArray according the array type.
     * in case the received array is null it writes a null array ending with TC_NULL
     *
     * @param o is the array to be serialized
     * @param name the field name, written with TC_ARRAY if not empty
     */
    public void writeArray (Object o, String name) throws IOException  {
      if (name != null && !name.trim().equals("")) {
          writeCode(TC_ARRAY);
          writeUTF(name);
      }
      if (o == null) {
          writeCode(TC_ARRAYOBJ);
          writeUTF("NullArray"); 
          writeInt (-1);
          writeCode(TC_NULL);
          return;
      }
      Class type = o.getClass();
      if(!isPrimitiveArray(type)) {
          writeObjArray(o, type);
     } else
         writePrimArray(o, type.getComponentType());
    }
	
    /*
     * The function receives a primitive object (not array) and writes it to the stream. The function calles to writeCode that writes the opject type
     * and calples writeT where T is the type of the object
     *
     * @param currObj the object to be serialized
     */
    public void writePrimitive (Object currObj) throws IOException {   
        Class cl = currObj.getClass();
        writeCode(TC_PRIMITIVE_OBJ);
        if(currObj instanceof Byte) {
            writeCode(TC_BYTE);
            Byte primByte = (Byte)currObj;
            writeByte(primByte.byteValue());
        } else if(currObj instanceof Character) {
            writeCode(TC_CHAR);
            Character primChar = (Character)currObj;
            writeChar((int)primChar.charValue());
        } else if(currObj instanceof Short) {
            writeCode(TC_SHORT);
            Short primShort = (Short)currObj;
            writeShort(primShort.shortValue());
        } else if(currObj instanceof Integer ) {
            writeCode(TC_INT);
            Integer primInt = (Integer)currObj;
            writeInt(primInt.intValue());
        } else if(currObj instanceof  Long) {			
            writeCode(TC_LONG);
            Long primLong = (Long)currObj;
            writeLong(primLong.longValue());
        } else if(currObj instanceof  Float) {			
            writeCode(TC_FLOAT);
            Float primFloat = (Float)currObj;
            writeFloat(primFloat.floatValue());
        } else if(currObj instanceof  Double) {			
            writeCode(TC_DOUBLE);
            Double primDouble = (Double)currObj;
            writeDouble(primDouble.doubleValue());
        } else if(currObj instanceof  Boolean) {			
            writeCode(TC_BOOLEAN);
            Boolean primBoolean = (Boolean)currObj;
            writeBoolean(primBoolean.booleanValue());
        } else if(currObj instanceof String) {
            writeCode(TC_STRING);
            writeUTF((String)currObj);
        }else {
            throw new InvalidClassException(cl.getName());
        }
    }

    /*
     * The function returns true if the passed array is type of primitive array (i.e. int[],long[] etc.)
     *
     * @type the class of the array
     */
    public boolean isPrimitiveArray(Class type) {
    	String  name = type.getName();
    	if(name.length() == 2 &&  (name.charAt(0)) ==  '[' ) 
    		return true;
        return false;
    }

    /*
     * THe function writes primitive array to the stream after checking the type of the array.
     * The function calls to writeCode to write the array type and then calls writeT for every value
     *
     * @param obj the object to be serialized
     * @param cl the component class of the array
     */
    public void writePrimArray(Object obj, Class cl) throws IOException {
        writeCode(TC_PRIMITIVE_ARRAY);
        int size = Array.getLength(obj);
		writeInt(size);
 		byte[] arrayB;
        int[] arrayI;
        short[] arrayS;
        boolean[] arrayZ;
        long[] arrayJ;
        double[] arrayD;
        float[] arrayF;
        char[] arrayC;
        
 		if(cl == byte.class) {
 			writeCode(TC_BYTE);
            arrayB = (byte[])obj;
            for(int i=0; i<size; i++) {
                writeByte (arrayB[i]);
            }
        } else if(cl == char.class) {
        	writeCode(TC_CHAR);
        	arrayC = (char[])obj;	
            for(int i=0; i<size; i++) 
      			writeChar (arrayC[i]);
        }
        else if(cl == short.class) {
            writeCode(TC_SHORT);
            arrayS = (short[])obj;
            for(int i=0; i<size; i++) {
                writeShort (arrayS[i]);
            }
        }else if(cl == int.class) { 
			writeCode(TC_INT);
			arrayI = (int[])obj;
			for(int j=0; j<size; j++) 
	            writeInt(arrayI[j]);
		} else if(cl == long.class) {
			writeCode(TC_LONG);
			arrayJ = (long[])obj;
			for(int j=0; j<size; j++) 
	            writeLong (arrayJ[j]);
		} else if (cl == float.class) {
			writeCode(TC_FLOAT);
			arrayF = (float[])obj;
			for(int j=0; j<size; j++) 
	            writeFloat(arrayF[j]);
		} else if (cl == double.class) {
			writeCode(TC_DOUBLE);
			arrayD = (double[])obj;
			for(int j=0; j<size; j++) 
	            writeDouble(arrayD[j]);
		} else if (cl == boolean.class) {
			writeCode(TC_BOOLEAN);
			arrayZ = (boolean[])obj;
			for(int j=0; j<size; j++) 
	            writeBoolean(arrayZ[j]);
		} else {
			throw new InvalidClassException(cl.getName());
    	}
	}

    /*
     * Writes the nullObject to the stream
     *
     * @param clazz the object class to be serialized as null object
     * @throws IOException if there is a problem in writing the object
     */
    protected void writeNullObject (Class clazz, Object obj) throws IOException  {
        if (m_nameMap.getWrapper(clazz) != null) {
            obj = initWrapper(clazz, obj);
            clazz = obj.getClass();
        }
        UamsObjectInfo currObj = writeObjectHeader (clazz, false);
        if(currObj.isSerializable()) {
            writeCode(SC_UAMS_SERIALIZABLE);
        } else {
            if (currObj.isExternalizable()) {
                writeCode(SC_UAMS_EXTERNALIZABLE);
            } else if (currObj.isExternalizableW()) {
                writeCode(SC_UAMS_EXTERNALIZABLE_WRAP);
            } else {
                writeCode(TC_OBJECT);
            }
        }
        writeCode(TC_NULL);
		writeInt(0);
        writeCode(TC_EOBJ); 
    }

    /*
     * THe function writes the OID and the class name of the object.
     *
     * @param objInfo the object whose data should be written
     * @throws IOException if fails to write the OID or the class name
     */
    private void writeObjectInfo (UamsObjectInfo objInfo) throws IOException {
        writeCode(TC_CLASSINFO);
        writeLong (objInfo.getOID());
        String s = objInfo.getClassName();
        writeUTF(s);
    }

    /*
     * the Method gets an object and tries to generate an instance of UamsExternalizable wrapper for it and to initialize it.
     * If it fails, the method returns null. 
     *
     * @param clazz the class of the object for which the wrapper should be generated
     *
     * @return the wrapper object or null if it fails
     */
    protected Object initWrapper (Class clazz, Object obj) {
        Object instance = null;
        try {
            //get wrap constructor
            Constructor cTor = m_nameMap.getWCtor(clazz);
            //construct instance with args
            instance = cTor.newInstance(obj);

        } catch (InvocationTargetException ite) {
            Throwable t = ite.getTargetException();
            t.printStackTrace();
            System.out.println("Failed: "+t.toString());
        } catch (Exception e) {
            System.out.println("Failed: Init Wrapper for "+clazz.getName()+"class."+e.toString());
            e.printStackTrace();
        }
        return instance;
    }

    /*
     * THe function gets a byte that defines the type of the data to be handed and writes it to the stream.
     *
     * @throws IOException if fails to write the byte 
     */
    public void writeCode(int tag) throws IOException {
        writeByte(tag);
    }
}
