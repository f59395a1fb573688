package mellano.uams.obj;

/** One key/value entry of a UamsContext. */
public interface UamsContextEntry
{
	public String getKey();

	public Object getValue();

	public void setValue(Object val);
}
