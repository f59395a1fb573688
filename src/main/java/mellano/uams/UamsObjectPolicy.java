package mellano.uams;

/** A policy applied by the storage to objects on the events it names (bit set). */
public interface UamsObjectPolicy {
	public int getPolicyEvents();
	public UamsObject verify(Object session, UamsObject newObject, UamsObject oldObject, int event)
			throws UamsVerificationException, UamsOperationException;
}
