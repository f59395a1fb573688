/*
 * Wraps a DOM element so that it displays and sorts by its name attribute: the constructor reads
 * that attribute once, toString returns it and compareTo orders by it. Every Node method forwards
 * unchanged to the wrapped node, so results such as children, parents or clones are plain DOM
 * nodes, not DomNode wrappers. Changes made through the wrapper reach the underlying document, but
 * a later edit to the name attribute does not update the cached name.
 */
package mellano.uamsimpl.tools.log.edit;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

class DomNode implements Node, Comparable {
	/**
	 * The wrapped node; every Node method below delegates to it.
	 */
	Node m_node  = null;
	/**
	 * The name attribute value, captured once at construction.
	 */
	String m_name;
	
	/**
	 * Requires a node that has attributes, including a name attribute. For example, an element
	 * with name="count" gets m_name "count".
	 */
	DomNode (Node node)
	{m_node = node;
	 NamedNodeMap map = m_node.getAttributes();
	 Node nn = map.getNamedItem("name");
	 m_name = nn.getNodeValue();
	}
	
	public String toString(){return m_name;}
	
	/**
	 * Compares against other.toString(), so another DomNode compares by its cached name, and any
	 * object whose toString yields a name works too. The ordering is String's case-sensitive
	 * lexicographic order, so "Zeta" sorts before "alpha".
	 */
	public int compareTo(Object other)
	{return m_name.compareTo(other.toString());}
	/**
	 * From here on, each method only forwards to m_node with the same arguments and returns its
	 * result.
	 */
	public String	getNodeName()
	{return m_node.getNodeName();}
	
	 
   public  String	getNodeValue()
   {return m_node.getNodeValue();}
	 
	  public  void	setNodeValue(String nodeValue){m_node.setNodeValue(nodeValue);}
	
    public  short	getNodeType(){return m_node.getNodeType();}
	
    public  Node	getParentNode()
	       {return m_node.getParentNode();}
	
   public  NodeList	getChildNodes()
       {return m_node.getChildNodes();}
	
    public  Node	getFirstChild()
    	  {return m_node.getFirstChild();}
	
    public  Node	getLastChild()
    	   {return m_node.getLastChild();}
	
    public  Node getPreviousSibling()
    {return m_node.getPreviousSibling();}
	
   public  Node getNextSibling()
    {return m_node.getNextSibling();}
	
    public  NamedNodeMap getAttributes()
     {return m_node.getAttributes();}
	
    public  Document getOwnerDocument()
    {return m_node.getOwnerDocument();}
	
    public  Node insertBefore(Node newChild, Node refChild)
    {return m_node.insertBefore(newChild, refChild);}
	
     public  Node replaceChild(Node newChild, Node oldChild)
     {return m_node.replaceChild(newChild, oldChild);}
	
      public   Node removeChild(Node oldChild)
     {return m_node.removeChild(oldChild);}
	
 public     Node appendChild(Node newChild)
  {return m_node.appendChild(newChild);} 
	
 public     boolean hasChildNodes()
 {return m_node.hasChildNodes();}

 public  Node cloneNode(boolean deep)
 {return m_node.cloneNode(deep);}
	
public     void normalize(){m_node.normalize();}
	
	public  boolean isSupported(String feature, String version)
	{return m_node.isSupported(feature, version);}
	
 public     String getNamespaceURI(){return m_node.getNamespaceURI();}
	
  public     String getPrefix(){return m_node.getPrefix();}
	
	 public    void setPrefix(String prefix){m_node.setPrefix(prefix);}
	
 public     String getLocalName()
		{return m_node.getLocalName();}
 public     boolean hasAttributes()
		{return m_node.hasAttributes();}

 public     String getBaseURI()
 {return m_node.getBaseURI();}
 
 public short compareDocumentPosition(Node other) throws DOMException
 {return m_node.compareDocumentPosition(other);}
 
 public String	getTextContent()
 			throws DOMException
 {return m_node.getTextContent();}
 
 public void setTextContent(String textContent) throws DOMException
 {m_node.setTextContent(textContent);}
 
 public boolean isSameNode(Node other)
 {return m_node.isSameNode(other);}
 
 public  String	lookupPrefix(String namespaceURI)
 {return m_node.lookupPrefix(namespaceURI);}
 
 public  boolean	isDefaultNamespace(String namespaceURI)
 {return m_node.isDefaultNamespace(namespaceURI);}
 
 public  String	lookupNamespaceURI(String prefix)
 {return m_node.lookupNamespaceURI(prefix);}
 
 public  boolean	isEqualNode(Node other)
 {return m_node.isEqualNode(other);}
 
 public  Object	getFeature(String feature, String version)
 {return m_node.getFeature(feature, version);}
 
 public  Object	setUserData(String key, Object data, UserDataHandler handler)
 {return m_node.setUserData(key, data, handler);}
 
 public  Object	getUserData(String key)
 {return m_node.getUserData(key);}
 
	
}
