package mellano.uams.storage;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsService;

/** Maps the configured object classes to type ids. */
public interface UamsObjectType extends UamsService
{
	public int getTypeCount() throws UamsException;

	public int getTypeId(String className) throws UamsNotFoundException;

	public String[] getTypes() throws UamsException;
}
