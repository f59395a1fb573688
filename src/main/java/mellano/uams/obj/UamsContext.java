package mellano.uams.obj;

/** A set of keys and their values. */
public interface UamsContext
{
	public String[] getKeys();

	public Object[] getValues();
}
