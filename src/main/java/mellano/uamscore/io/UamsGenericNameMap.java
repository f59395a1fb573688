/*
 * Maps classes to stream names and wrapper constructors using the WRAPPERS_NAME and CLASSES_MAP
 * tables inherited from UamsObjectStreamConstans. Each table entry supplies a name and a class.
 * The constructor builds the wrapper-constructor map once, and the lookup methods then scan the
 * tables by class identity or by name.
 */
package mellano.uamscore.io;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class UamsGenericNameMap implements UamsObjectStreamConstans
{
    /**
     * Keyed by each WRAPPERS_NAME entry's class; each value is the public one-argument Object
     * constructor of the wrapper class named by that entry.
     */
    Map m_hash = new HashMap(WRAPPERS_NAME.length);

    /**
     * Fails with ClassNotFoundException or NoSuchMethodException if any named wrapper class is
     * absent or has no public constructor taking Object.
     */
    public UamsGenericNameMap() throws ClassNotFoundException, NoSuchMethodException 
    {
        for(int i=0; i < WRAPPERS_NAME.length; i++)
        {
            Class clazz = Class.forName(WRAPPERS_NAME[i].name);
            Constructor cTor = clazz.getConstructor(new Class[] {Object.class});
            m_hash.put((Object)WRAPPERS_NAME[i].cl, (Object)cTor);
        }
    }
    
    public Constructor getWCtor(Class clazz) throws UamsIOException
    {
        // The lookup uses the exact class, so a subclass of a mapped class finds no wrapper here.
        Constructor ct = (Constructor)m_hash.get((Object)clazz);
        if(ct == null)
        {
            throw new UamsIOException("No Wrraper for " + clazz.getName() + " class");
        }
        return ct;
    }
    
    public String getName(Class clazz)
    {
        String name = null;
      int arrLen = CLASSES_MAP.length;
        for(int i=0; i< arrLen; i++)
      {
            if(clazz == CLASSES_MAP[i].cl)
            {
                name = CLASSES_MAP[i].name;
                break;
            }
        }
       // A class with no entry falls back to its own runtime name.
       return (name == null?clazz.getName():name);
    }
    
    public String getWrapper(Class clazz)
  {
        String name = null;
      int arrLen = WRAPPERS_NAME.length;
        for(int i=0; i< arrLen; i++)
      {
            if(clazz == WRAPPERS_NAME[i].cl)
            {
                name = WRAPPERS_NAME[i].name;
                break;
            }
        }
       // Unlike getName, this returns null when the class has no wrapper entry.
       return name;
    }
    
    public Class getMapClass(String name) throws ClassNotFoundException
    {
        Class cl = null;
      int arrLen = CLASSES_MAP.length;
        for(int i=0; i< arrLen; i++)
      {
            if(CLASSES_MAP[i].name.equals(name))
            {
                cl = CLASSES_MAP[i].cl;
                break;
            }
        }
       // Names absent from the table are loaded with Class.forName, which throws
       // ClassNotFoundException for unknown classes.
       return (cl == null?Class.forName(name):cl);
    }
    public String getMapName(String name) throws ClassNotFoundException
  {
        Class cl = null;
      int arrLen = CLASSES_MAP.length;
        for(int i=0; i< arrLen; i++)
      {
            if(CLASSES_MAP[i].name.equals(name))
            {
                cl = CLASSES_MAP[i].cl;
                break;
            }
        }
       // Reverse of getName for table entries; an unmatched name is returned unchanged and is not
       // loaded.
       return (cl == null?name:cl.getName());
    }
}
