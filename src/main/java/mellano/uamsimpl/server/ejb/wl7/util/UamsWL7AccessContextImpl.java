/*
 * Adapts a WebLogic ContextHandler, given at construction, to the UAMS access-context interface so
 * that UAMS code can read the server's per-request context. Single-key lookups go straight to the
 * handler. The array methods first ask the handler for its ContextElement objects, then either
 * unwrap each element's value or wrap each element in a UamsWL7ContextEntry.
 */
package mellano.uamsimpl.server.ejb.wl7.util;

import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uams.obj.UamsContextEntry;

import weblogic.security.service.ContextElement;
import weblogic.security.service.ContextHandler;

/**
 * This class represents an access context object. The actual context
 * information will be provided by the <code>ContextHandler</code> object.
 */
public class UamsWL7AccessContextImpl implements UamsAccessContext
{
  //context handler object containing current
  //context information passed on by application server
  protected ContextHandler contextHandler=null;

  //-------------------------------------------------------------------------
  public UamsWL7AccessContextImpl(ContextHandler aContextHandler)
  {
    super();

    // The handler is kept by reference and read again on every call, so each answer reflects the
    // handler's state at the time of that call.
    contextHandler = aContextHandler;
  }

  //-------------------------------------------------------------------------
  public String[] getKeys()
  {
    return contextHandler.getNames();
  }

  //-------------------------------------------------------------------------
  public Object[] getValues()
  {
    // Fetches the elements for every name the handler holds at this moment, then keeps only each
    // element's value.
    ContextElement[] ctxEl = contextHandler.getValues(contextHandler.getNames());

    // A null result from the handler is passed on as null, not as an empty array.
    if(null==ctxEl)
      return null;

    Object[] vals = new Object[ctxEl.length];

    for( int i=0; i<vals.length; i++)
      vals[i]=ctxEl[i].getValue();

    return vals;
  }

  //-------------------------------------------------------------------------
  public Object getValue(String key)
  {
    return contextHandler.getValue(key);
  }

  //-------------------------------------------------------------------------
  public UamsContextEntry[] getValues(String[] keys)
  {
    ContextElement[] elems = contextHandler.getValues(keys);

    if(null == elems)
      return null;

    UamsContextEntry[] entries = new UamsContextEntry[elems.length];

    // Each entry wraps one ContextElement, so the result has exactly as many entries as the
    // handler returned.
    for( int i=0; i<entries.length; i++)
      entries[i] = new UamsWL7ContextEntry(elems[i]);

    return entries;
  }
}
