/*
 * Holds one event definition in final fields set once by the constructor, which checks none of its
 * values.
 */
package mellano.uams.log;

public class UamsLogEventInfo {

    public final String name;
    public final int severity;
    public final int facility;
    public final String msg;
    /**
     * Bit n marks attribute n as belonging to the event; verify requires the attributes set to
     * match it exactly.
     */
    public final long attrMask;

    public UamsLogEventInfo(String name, int severity, int facility, String msg, long attrMask) {
        this.name = name;
        this.severity = severity;
        this.facility = facility;
        this.msg = msg;
        this.attrMask = attrMask;
    }
}
