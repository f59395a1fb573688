package mellano.uams.storage;

/** Deactivates a failing connection pool. */
public interface UamsPoolDeactivator
{
	public void deactivate();
}
