package mellano.uamsx.external.callback;

import java.io.Serializable;

/**
 * This class represents a security callback descriptor.
 *
 */
public class SecurityCallbackDescriptor implements Serializable {

    /**
     * The value is fixed so that serialized descriptors stay readable across compatible changes to
     * this class.
     */
    private static final long serialVersionUID = -1586567539705394911L;
    /**
     * The number base used to represent the flags in string form.
     */
    public static final int CALLBACK_FLAGS_RADIX = 2;

    /**
     * The flags associated with this callback.
     */
    protected long m_flags = 0L;
    /**
     * The name of the callback.
     */
    protected String m_name = null;

    /**
     * Filtering is on by default. Only the three- and four-argument constructors or the setter
     * turn it off.
     */
    protected boolean m_filterLoginInputData = true;
    /**
     * This stays null unless supplied. The array is stored by reference, so later changes to the
     * caller's array are visible here.
     */
    protected String[] allowedList = null;

    /**
     * Constructs a SecurityCallbackDescriptor instance.
     *
     * @param name the name of the callback.
     * @param flags the flags associated with this callback.
     **/
    public SecurityCallbackDescriptor(String name, long flags) {

        m_flags = flags;
        m_name = name;
    } // SecurityCallbackDescriptor

    /**
     * Constructs a SecurityCallbackDescriptor instance.
     *
     * @param name the name of the callback.
     * @param flags the flags associated with this callback.
     * @param filterLoginInputData true if LoginInputData should be filtered
     * @see SecurityCallbackDescriptor#m_filterLoginInputData
     **/
    public SecurityCallbackDescriptor(String name, long flags,
                                      boolean filterLoginInputData) {

        m_flags = flags;
        m_name = name;
        m_filterLoginInputData = filterLoginInputData;
    } // SecurityCallbackDescriptor

    /**
     * Constructs a SecurityCallbackDescriptor instance.
     *
     * @param name the name of the callback.
     * @param flags the flags associated with this callback.
     * @param filterLoginInputData true if LoginInputData should be filtered
     * @param allowedList array of allowed Activity strings list
     * @see SecurityCallbackDescriptor#m_filterLoginInputData
     **/
    public SecurityCallbackDescriptor(String name, long flags,
                                      boolean filterLoginInputData,
                                      String[] allowedList) {

        m_flags = flags;
        m_name = name;
        m_filterLoginInputData = filterLoginInputData;
        this.allowedList = allowedList;
    } // SecurityCallbackDescriptor

    /**
     * Returns the callback's name.
     *
     * @return the callback's name.
     **/
    public String getName() {

        return m_name;
    } // getName

    /**
     * Returns the callback's flags.
     *
     * @return the callback's flags.
     **/
    public long getFlags() {

        return m_flags;
    } // getFlags

    /**
     * Checks if the callback's flags contain the specified flags.
     *
     * @param flags the flags to check  for.
     *
     * @return true if the callback's flags contain the specified flags
     *         false otherwise.
     **/
    public boolean getFlags(long flags) {

        // This is true only if all of the given bits are set. With m_flags = 6
        // (110b), flags = 3 gives 2, so the result is false.
        return (flags & m_flags) == flags;
    } // getFlags

    /**
     * Flag the callback.
     *
     * @param flags the flags to set
     **/
    public void setFlag(long flags) {

        // Bits are only ever added here; nothing in this class clears them.
        m_flags |= flags;
    } // setFlag

    /**
     * Returns the callback's name and flags in string form.
     *
     * @return the string representation of the callback's name and flags.
     **/
    public String toString() {

        // Flags print in binary. For example, name "auth" with flags 5 prints "auth:101", and a
        // null name prints as "null".
        return m_name + ":" + Long.toString(m_flags, CALLBACK_FLAGS_RADIX);
    } // toString

    /**
     * gets flag indicating whether filter should be applied for this callback.
     *
     * @return flag that indicates whether filter should be applied or not.
     */
    public boolean getFilterLoginInputData() {

        return m_filterLoginInputData;
    } // getFilterLoginInputData

    /**
     * sets flag indicating whether filter should be applied to this callback.
     *
     * @param filterLoginInputData flag to tell that filter should be appliedd.
     */
    public void setFilterLoginInputData(boolean filterLoginInputData) {

        this.m_filterLoginInputData = filterLoginInputData;
    } // setFilterLoginInputData

    /**
     * gets allowedList on wich the filtering is applied,
     * that is fields of LoginInputData
     * that will be sent to this callback.
     *
     * @return allowedList that can be string array.
     */
    public String[] getAllowedList() {

        // This returns the stored array itself, not a copy.
        return allowedList;
    } // getAllowedList

    /**
     * sets allowedList on wich the filtering is applied,
     * that is fields of LoginInputData
     * that will be sent to this callback.
     *
     * @param allowedList that can be string array.
     */
    public void setAllowedList(String[] allowedList) {

        this.allowedList = allowedList;
    } // setAllowedList

} // SecurityCallbackDescriptor
