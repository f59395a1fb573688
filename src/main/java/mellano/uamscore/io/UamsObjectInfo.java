/*
 * Describes how one class is written by the stream code: which of three modes applies
 * (serializable, externalizable or externalizable wrapper), and, for serializable classes, the
 * persisted fields across the class hierarchy. The first constructor classifies the class,
 * collects fields through the recursive init, sorts them by case-insensitive name and derives one
 * typecode per field with computeFieldInfo. The second constructor takes the mode from a
 * serialization type code and collects and sorts fields the same way. It sets no object ID and
 * computes no typecodes.
 */
package mellano.uamscore.io;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UamsObjectInfo
{
    /** object ID and class name */
    private long ObjectID;
    /**
     * After either constructor, at most one of these three mode flags is true.
     */
    private boolean serializable = false;
    private boolean externalizable = false;
    private boolean externalizableWrap = false;
    private String className;
    /** actual fields information (sorted by name) */
    private Field[] m_fields;
    private Class m_ofClass;

    /**
     * Accumulates fields while init walks the class and its superclasses; the constructors then
     * copy it into m_fields.
     */
    private List m_list = new ArrayList();

    /**
     * Shared empty array that init assigns when the class is not serializable.
     */
    public static final Field[] NO_FIELDS = new Field[0];
    /**
     * Holds one type letter per entry of m_fields, in the same sorted order; only the first
     * constructor fills it.
     */
    char[] fieldTypecodes;

    public UamsObjectInfo(Class cl, long oid, UamsGenericNameMap nameMap)
    {
        // A zero oid is replaced by a fixed fallback ID, so objects built by this constructor
        // never report zero.
        ObjectID = (oid == 0L)?-6120832682080437368L:oid;
        className = nameMap.getName(cl);
        m_ofClass = cl;
        externalizable = UamsExternalizable.class.isAssignableFrom(cl);
        if(externalizable)
        {
            try
            {
                // The class counts as externalizable only if it also has a public
                // writeExternal(UamsObjectOutput), inherited ones included; a SecurityException
                // here leaves the flag set.
                cl.getMethod("writeExternal", new Class[] {UamsObjectOutput.class});
            }
            catch (NoSuchMethodException e)
            {
                externalizable = false;
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
        }
        // Serializability is checked only for classes that are not externalizable, so an
        // externalizable class never takes the field path.
        serializable = (externalizable?false:UamsSerializable.class.isAssignableFrom(cl));
        if(externalizable)
        {
            externalizableWrap = UamsExternalizableWrapper.class.isAssignableFrom(cl);            
            // A wrapper is reported through externalizableWrap alone. Both early returns leave
            // m_fields and fieldTypecodes null.
            externalizable = !externalizableWrap;
            return; //no need for object info
        }
        if(!serializable)
        {
            return; //no need for object info
        }
        // init fills m_list. Sorting with FieldComparator makes the order independent of
        // declaration order and hierarchy, e.g. Zeta, alpha, Beta becomes alpha, Beta, Zeta.
        init();
        m_fields = new Field[m_list.size()];
        m_list.toArray(m_fields);
        if(m_fields.length > 1){
            Arrays.sort(m_fields, new FieldComparator());
        }
        computeFieldInfo(m_fields);
    }
    public UamsObjectInfo(byte serType, Class cl)
    {
        // serialization type codes: 2 serializable, 4 externalizable, 3 externalizable wrapper
        if(serType == UamsObjectStreamConstans.SC_UAMS_SERIALIZABLE)
        {
            serializable = true;
        }

        if(serType == UamsObjectStreamConstans.SC_UAMS_EXTERNALIZABLE)
        {
            externalizable = true;
        }

        if(serType == UamsObjectStreamConstans.SC_UAMS_EXTERNALIZABLE_WRAP)
        {
            externalizableWrap = true;
        }
        m_ofClass = cl;
        // Unlike the first constructor, the name here is the plain runtime class name, not the
        // mapped one. A null class gives a null name and an empty field array.
        className = (cl == null) ? null : cl.getName();
        if (cl != null) init();
        m_fields = new Field[m_list.size()];
        m_list.toArray(m_fields);
        if(m_fields.length > 1){
            Arrays.sort(m_fields, new FieldComparator());
        }
    }

    protected static boolean isArrayObj(Object obj){
        // A null obj throws NullPointerException.
        return obj.getClass().isArray();
    }
    protected static boolean isPrimitiveObj(Object obj)
    {
        return isPrimitiveObj(obj.getClass());
    }

    protected static boolean isPrimitiveObj(Class clazz)
    {
        // Treats String and the eight boxed wrapper types as primitive; primitive Class objects
        // such as int.class do not match.
        return (clazz == String.class || clazz == Boolean.class  || clazz == Integer.class ||
                clazz == Byte.class  || clazz == Short.class || clazz == Character.class  ||
                clazz == Long.class || clazz == Double.class || clazz == Float.class );
    }
    public long getOID(){
        return ObjectID;
    }
    public String getClassName(){
        return className;
    }
    boolean isSerializable(){
        return serializable;
    }
    boolean isExternalizable(){
        return externalizable;
    }
    boolean isExternalizableW(){
        return externalizableWrap;
    }
    /**
     * Returns the internal array itself, which is null after an early return in the first
     * constructor.
     */
    public Field[] getFields(){
        return m_fields;
    }

    /**
     * Collects the persisted fields of m_ofClass into m_list and then recurses into the
     * superclass. During the walk m_fields serves only as scratch, and it is null again when a
     * serializable class returns.
     */
    private void init()
    {
        if(m_fields != null){
            return;
        }
        if(!serializable){
            m_fields = NO_FIELDS;
        }
        else if(serializable)
        {
            try
            {
                // A private static final serialPersistentFields holding a Field[] replaces the
                // default field set. Other modifiers or any lookup failure leave m_fields null,
                // and the declared fields are used instead.
                Field pf = m_ofClass.getDeclaredField("serialPersistentFields");
                pf.setAccessible(true);
                Field[] f = (Field[])pf.get(m_ofClass);
                int mods = pf.getModifiers();
                if(Modifier.isPrivate(mods) && Modifier.isFinal(mods) && Modifier.isStatic(mods))
                {
                    m_fields = f;
                }
            }
            catch(NoSuchFieldException e)
            {
                m_fields = null;
            }
            catch(IllegalAccessException e)
            {
                m_fields = null;
            }
            catch(IllegalArgumentException e)
            {
                m_fields = null;
            }
            catch(ClassCastException e)
            {
                m_fields = null;
            }
            if(m_fields == null)
            {
                // Default set: all declared non-static, non-transient fields of this class only;
                // superclass fields come from the recursion below.
                Field[] actualfields = m_ofClass.getDeclaredFields();
                for(int i=0; i < actualfields.length; i++)
                {
                    int modifiers = actualfields[i].getModifiers();
                    if ((Modifier.isStatic(modifiers)) ||
                            (Modifier.isTransient(modifiers)))
                    {
                        continue;
                    }
                    m_list.add(actualfields[i]);
                }
            }
            else
            {
                Field[] fld = new Field[m_fields.length];
                // Each listed field is resolved again by name on this class and kept only if its
                // type matches; names that are not found are skipped. The reverse loop order does
                // not matter, because the result is sorted later.
                for(int j=fld.length-1; j >= 0; j--)
                {
                    try
                    {
                        Field reflField = m_ofClass.getDeclaredField(m_fields[j].getName());
                        if(m_fields[j].getType() == reflField.getType())
                        {
                            m_list.add(reflField);
                        }
                    }
                    catch(NoSuchFieldException e)
                    {
                    }
                }
            }
            // This reset is needed, or the guard at the top of init would make the recursive call
            // return at once.
            m_fields = null;
            Class superclass = m_ofClass.getSuperclass();
            // The walk stops at Object or at a class with no superclass. m_ofClass is swapped for
            // the call and then restored, so later code sees the original class.
            if (superclass != Object.class && superclass != null)
            {
                Class tmp = m_ofClass;
                m_ofClass = superclass;
                init();
                m_ofClass = tmp;
            }
        }
    }

    /**
     * Maps each sorted field to a letter: I, B, J, F, D, S, C or Z for primitives, [ for arrays
     * and L for other references. E.g. int count, long[] ids and String name, sorted as count,
     * ids, name, give I, [, L.
     */
    private void computeFieldInfo(Field[] fields){
        if (m_ofClass != null)
        {
            // This counts every field, giving one typecode per field in sorted
            // order. With no fields the array stays null.
            int numFields = fields.length;
            if(numFields > 0){
                fieldTypecodes = new char[numFields];
            }
            int pi = 0;
            try
            {
                for (int i = 0; i < fields.length; i++)
                {
                    Class clazz = fields[i].getType();
                    if (clazz.isPrimitive())
                    {
                        if(clazz == Integer.TYPE)
                        {
                            this.fieldTypecodes[pi++] = 'I';
                        }
                        else if(clazz == Byte.TYPE)
                        {
                            this.fieldTypecodes[pi++] = 'B';
                        }
                        else if (clazz == Long.TYPE)
                        {
                            this.fieldTypecodes[pi++] = 'J';
                        }
                        else if(clazz == Float.TYPE)
                        {
                            this.fieldTypecodes[pi++] = 'F';
                        }
                        else if(clazz == Double.TYPE)
                        {
                            this.fieldTypecodes[pi++] = 'D';
                        }
                        else if(clazz == Short.TYPE)
                        {
                            this.fieldTypecodes[pi++] = 'S';
                        }
                        else if(clazz == Character.TYPE)
                        {
                            this.fieldTypecodes[pi++] = 'C';
                        }
                        else if(clazz == Boolean.TYPE)
                        {
                            this.fieldTypecodes[pi++] = 'Z';
                        }
                    }
                    else if(clazz.isArray())
                    {
                        this.fieldTypecodes[pi++] = '[';
                    }
                    else
                    {
                        this.fieldTypecodes[pi++] = 'L';
                    }
                }
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                // Overrunning the array and a final count that differs from the field count are
                // both reported as InternalError naming the class.
                throw new InternalError("field count mismatch for class " + this.m_ofClass.getName());
            }
            if(pi != numFields){
                throw new InternalError("field count mismatch for class " + this.m_ofClass.getName());
            }
        }
    }

}
