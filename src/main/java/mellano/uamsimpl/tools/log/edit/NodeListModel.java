package mellano.uamsimpl.tools.log.edit;

import java.util.TreeSet;

import javax.swing.AbstractListModel;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * List model over a DOM node's children, shown in TreeSet order rather than DOM order. Children
 * that compare equal to one already in the set appear once.
 */
public class NodeListModel extends AbstractListModel {
	private Node root = null;
	private TreeSet set = null;
	
	NodeListModel( Node node ) {
		root = node;
		set = new TreeSet();
		NodeList list = root.getChildNodes();
		for( int i=0; i<list.getLength(); i++ )	{
			set.add( new DomNode(list.item(i)) );
		}
	}
  
	public int getSize() {
		return set.size(); 
	} 

	/**
	 * Copies the set on every call. An index outside 0..size-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Object getElementAt( int index ) {
		Object[] res = set.toArray();
		return res[index];
	}
	/**
		finds if list contains element or not
		returns index of the element in list or -1 if it is not found
	*/
	public int contains( String name, boolean ignoreCase ) {
		Object[] list = set.toArray();
		int comp = -1;
		// The scan stops at the first element whose text sorts after name, which assumes the set
		// order matches toString order.
		for( int i=0; i<list.length && comp < 0; i++ ) {
			if( ignoreCase )
				comp = list[i].toString().compareToIgnoreCase( name );
			else
				comp = list[i].toString().compareTo( name );
			if( comp == 0)
				return i;
		} 
		return -1;
	}

	/**
		finds the first element in list whose string starts with name.
		Returns its index, or -1 if there is no such element
	*/
	public int find( String name, boolean ignoreCase ) {
		Object[] list = set.toArray();
		int res = -1;
		if( ignoreCase )
			name = name.toLowerCase();
		for( int i=0; i<list.length; i++ ) {
			String temp = list[i].toString();
			if( ignoreCase )
				temp = temp.toLowerCase();
			if( temp.startsWith( name ) )
				return i;
			else
				if( (name.compareTo(temp)) < 0 )
					return -1;
		}
		return res;
	}
	
	public int add( Node node ) {
		// The DOM node is appended only when no equal element is already in the set.
		DomNode dn = new DomNode( node );	// create sortable node
		boolean added = set.add( dn );
		if( added )
			root.appendChild(node);				// add DOM node into tree
		int size = contains( dn.toString(), false );
		if( added )
			fireIntervalAdded( this, size, size ); // update list model and listeners
		return size;
	}
	
	public Object remove( int index ) 
		throws ArrayIndexOutOfBoundsException {
		if( index < 0 )
			throw new ArrayIndexOutOfBoundsException();
		Object[] list = set.toArray();
		// Removes from the set first, then from the DOM, and returns the removed DOM node.
		set.remove( list[ index ] );
		Node node = root.removeChild( ((DomNode)list[ index ]).m_node );
		fireIntervalRemoved( this, index, index);
		return node;
	}
}
