package mellano.uamsimpl.shared.obj.generator;

import java.util.Hashtable;

import mellano.uams.UamsException;
import mellano.uams.storage.UamsDataManager;

import org.w3c.dom.Document;

/**
 * Creates the objects a <uamsObject> document describes through a data manager.
 */
public interface UamsObjectGenerator {
	public void init(UamsDataManager dataManager, Object caller, Hashtable handlers, boolean deleteFirst);

	public void generateObjects(Document doc) throws UamsException;
}
