/*
 * Hands out reusable resources made by the subclass's createResource. getResource claims the first
 * entry marked free, checking the flag again under that entry's lock so two callers cannot claim
 * the same one, and records a new in-use entry when none is free. releaseResource finds the entry
 * by object identity and marks it free.
 */
package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsException;

import java.util.Vector;

public abstract class SimpleResourcePoolBase {
  
  class Entry
  {
    Object obj = null;
    boolean free = false;
  }

  Vector entries = new Vector();

  protected abstract Object createResource()
    throws UamsException;

  public Object getResource()
    throws UamsException
  {
    Object resource = null;

    // See if we have resources
    int len = entries.size();
    for( int i=0; i<len; i++ ) {
      Entry ent = (Entry)entries.elementAt( i );
      if( ent.free ) {
        synchronized( ent ) {
          if( ent.free ) {
            resource = ent.obj;
            ent.free = false;
            break;
          }
        }
      }
    }

    // Create a new resource
    if( resource == null ) {
      resource = createResource();
      Entry ent = new Entry();
      ent.obj = resource;
      ent.free = false;
      entries.addElement ( ent );
    }

    return resource;
  }

  public void releaseResource( Object resource )
  {
    boolean found = false;
    
    // Find the entry holding this resource
    int len = entries.size();
    for( int i=0; i<len; i++ ) {
      Entry ent = (Entry)entries.elementAt( i );
      if( ent.obj == resource ) {
        synchronized( ent ) {
          // Releasing twice, or releasing an object this pool never handed out, raises an Error
          // rather than an exception.
          if( ent.free )
            throw new Error( "Attempt to release free resource" );
          ent.free = true;
        }
        return;
      }
    }

    throw new Error( "Attepmt to release unknown resource" );
  }

}
