/*
 * Copies the name and value of a Weblogic context element when it is constructed. setValue changes
 * only this entry's copy and leaves the element unchanged.
 */
package mellano.uamsimpl.server.ejb.wl7.util;

import mellano.uams.obj.UamsContextEntry;

import weblogic.security.service.ContextElement;

/**
 * Context entry over one element of a Weblogic context handler.
 */
public class UamsWL7ContextEntry implements UamsContextEntry
{
  protected String key;
  protected Object value;

  public UamsWL7ContextEntry(ContextElement element)
  {
    key = element.getName();
    value = element.getValue();
  }

  public String getKey()
  {
    return key;
  }

  public Object getValue()
  {
    return value;
  }

  public void setValue(Object val)
  {
    value = val;
  }
}
