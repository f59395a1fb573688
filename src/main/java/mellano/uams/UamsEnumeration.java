package mellano.uams;

/** Enumeration of UAMS objects returned by the storage. */
public interface UamsEnumeration {
	public boolean hasMore() throws UamsException;
	public Object next() throws UamsException;
}
