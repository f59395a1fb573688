package mellano.uamsimpl.shared.utils.object;

import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Collection of helper functions for manipulating UamsSession data or profile
 * maps
 */
public class UamsObjectHelper {

	protected static final String PACKAGE_DEFINITION = ".*";

	protected static final String REG_EXP_PACKAGE_DEFINITION = "\\.\\*";

    /**
	 * removes all the user profile elements which are not serializables
	 * 
	 * @param userProfile
	 *            map to remove non-serializable objects from
	 * @return cleaned map
	 */
    public static Map cleanProfileMap(Map userProfile) {
        // A null or empty map is returned as the same instance. Otherwise a new Hashtable is
        // returned and the input map is left unchanged.
        if (userProfile == null || userProfile.size() == 0) {
            return userProfile;
        }
        Hashtable cleanedUserProfile = new Hashtable();
        // Hashtable rejects null keys and values, so a source map holding either makes putAll
        // throw NullPointerException.
        cleanedUserProfile.putAll(userProfile);

        Iterator keysIt = userProfile.keySet().iterator();

        String key;
        while (keysIt.hasNext()) {
            // Keys must be Strings; any other key type throws ClassCastException.
            key = (String) keysIt.next();
            // Removal happens on the copy, so iterating the source map's key set is not disturbed.
            if (!isUamsSerializable(userProfile.get(key))) {
                cleanedUserProfile.remove(key);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
                        "Object from type: " +
                        userProfile.get(key).getClass().getName() +
                        " was removed from profile");
            }
        }

        return cleanedUserProfile;
    }

    /**
     * removes all the input map elements which are not primitives.
     * 
     * @param sourceMap
     *            map to remove non primitive objects from
     * @return cleaned map
     */
    public static Map filterNonPrimitiveObjs(Map sourceMap) {
        return filterNonPrimitiveObjs(sourceMap, null);
    }

    /**
     * removes any input map elements which are not primitives or aren't
     * included in the allowed list of objects that should be sent.
     * 
     * @param sourceMap
     *            map to remove non primitive/allowed objects from
     * @param allowedListOfObjs
     *            array listing all the allowed objects names ('.*' allows a
     *            wildcard for the packages)
     * @return cleaned map
     */
    public static Map filterNonPrimitiveObjs(Map sourceMap, String[] allowedListOfObjs) {
        if (sourceMap == null || sourceMap.size() == 0) {
            return sourceMap;
        }

        Hashtable cleanedMap = new Hashtable();
        cleanedMap.putAll(sourceMap);

        Iterator keysIt = sourceMap.keySet().iterator();

        Object key;
        while (keysIt.hasNext()) {
            key = keysIt.next();
            // An entry is kept if its value is a String or boxed primitive, or its class name is
            // in the allowed list.
            if (!isPrimitive(sourceMap.get(key)) &&
                    !isAllowed(sourceMap.get(key), allowedListOfObjs)) {
                cleanedMap.remove(key);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
                        "Object from type: " +
                        sourceMap.get(key).getClass().getName() +
                        " was removed from login input data");
            }
        }

        return cleanedMap;
    }
    
    /**
     * checks if object is a primitive object
     * 
     * @param obj
     *            the object to check
     * @return if object is primitive - true else false
     */
    public static boolean isPrimitive(Object obj) {
        // Matching is by exact class, and a null obj throws NullPointerException.
        Class clazz = obj.getClass();
        if (clazz == String.class ||
                clazz == Boolean.class ||
                clazz == Integer.class ||
                clazz == Byte.class ||
                clazz == Short.class ||
                clazz == Character.class ||
                clazz == Long.class ||
                clazz == Double.class ||
                clazz == Float.class) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * checks if object is in the allowed list of objects
     * 
     * @param obj
     *            the object to check
     * @param allowedListOfObjs the allowed list of objects 
     * @return if object is allowed- true else false
     */
    public static boolean isAllowed(Object obj, String[] allowedListOfObjs) {
        // A null or empty list allows nothing, so only primitives pass the filter.
        if ((allowedListOfObjs == null) || (allowedListOfObjs.length == 0))
            return false;
        String typeName = obj.getClass().getName();
        
        for (int i = 0; i < allowedListOfObjs.length; i++) {
            if (typeName.equals(allowedListOfObjs[i]))
                return true;
            // A ".*" entry becomes a plain prefix: "a.b.*" turns into "a.b", which matches
            // "a.b.C", "a.b.d.E" and also "a.bc.F". Every ".*" in the entry is removed, not only
            // the trailing one.
            if (allowedListOfObjs[i].endsWith(PACKAGE_DEFINITION))
                if (typeName.startsWith(allowedListOfObjs[i].replaceAll(REG_EXP_PACKAGE_DEFINITION, "")))
                    return true;
        }
        
        return false;

    }

    /**
     * Checks if an object is primitive or its type is either Hashtable or Vector.
     * 
     * @param obj
     *            the object to check
     * @return if object is uamsSerializable- true else false
     */
    public static boolean isUamsSerializable(Object obj) {
        // Only exact Hashtable or Vector qualifies, not subclasses, and their contents are not
        // checked.
        Class clazz = obj.getClass();
        return (isPrimitive(obj) || clazz == Hashtable.class || clazz == Vector.class);
    }
}
