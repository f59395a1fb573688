/*
 * Stores one graph node: a name, a weakly held payload, a list of child nodes, and the color,
 * depth and found and finished stamps that a depth-first search writes into it. The color, depth
 * and stamps are plain fields set by callers. Ordering compares the finished stamps, so sorting
 * nodes after a search puts them in the order they finished.
 */
package mellano.uamsimpl.shared.utils.graph;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a node in a graph
 */
public class GraphNodeImpl implements GraphNode
{
  protected String m_name = null;
  protected int    m_color = 0; //init to white
  protected int    m_depth = 0;
  protected WeakReference m_obj = null; //weak ref such that node will not cause object to persist.
  protected Vector m_children = new Vector();
  private int m_foundTimeStamp = 0;
  private int m_finishedTimeStamp = 0;

  public GraphNodeImpl(String name, Object obj)
  {
    m_name = name;
    m_obj = new WeakReference(obj);
  }

  public String getName()
  {
    return m_name;
  }

  public Object getObject()
  {
    // Returns null once the payload has been garbage collected, since only a weak reference holds
    // it.
    return m_obj.get();
  }

  public int getColor()
  {
    return m_color;
  }

  public void setColor(int color)
  {
    m_color=color;
  }

  public int getDepth()
  {
    return m_depth;
  }

  public void setDepth(int depth)
  {
    m_depth=depth;
  }

  public int getFoundTimeStamp()
  {
    return m_foundTimeStamp;
  }

  public void setFoundTimeStamp(int foundTimeStamp)
  {
    m_foundTimeStamp = foundTimeStamp;
  }

  public void setFinishedTimeStamp(int finishedTimeStamp)
  {
    m_finishedTimeStamp = finishedTimeStamp;
  }

  public int getFinishedTimeStamp()
  {
    return m_finishedTimeStamp;
  }

  public Enumeration getChildren()
  {
    return m_children.elements();
  }

  public void addChild(GraphNode child)
  {
    m_children.add(child);
  }

  /**
   * Compares in a topological order, that is, based on the time stamp.
   */
  public int compareTo(Object o) throws ClassCastException
  {
    // Subtraction gives ascending finish order: stamps 3 and 7 give -4, so the node with 3 sorts
    // first. A non-GraphNode argument throws ClassCastException.
    return m_finishedTimeStamp - ((GraphNode)o).getFinishedTimeStamp();
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer(16);
    buf.append("GraphNodeImpl :: ");
    buf.append(" name : " + m_name);
    buf.append(" depth : " + m_depth);
    buf.append(" found : " + m_foundTimeStamp);
    buf.append(" finished : " + m_finishedTimeStamp);
    Object obj = m_obj.get();
    buf.append(" object : " + (obj == null ? null : obj.getClass().getName()));
    return buf.toString();
  }
}
