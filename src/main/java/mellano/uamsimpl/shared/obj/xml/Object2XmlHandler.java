package mellano.uamsimpl.shared.obj.xml;

import java.io.PrintWriter;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsProperties;
import mellano.uams.storage.UamsObjectSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns one kind of object into a <uamsObject> DOM node and such an element back into a spec.
 */
public interface Object2XmlHandler {
	public Node exportObject(UamsObject obj, Document doc, Object2XmlContext context) throws UamsException;

	public UamsObjectSpec importObject(Element elem) throws UamsException;

	public void setLogger(PrintWriter importerLogger);

	public void setServicesTable(UamsProperties uamsServicesTable);
}
