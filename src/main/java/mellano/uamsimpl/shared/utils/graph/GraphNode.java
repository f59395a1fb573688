package mellano.uamsimpl.shared.utils.graph;

import java.util.Enumeration;

/**
 * A node of a directed graph, as searched by DepthFirstSearch and ordered by finish time.
 */
public interface GraphNode extends Comparable
{
  public String getName();

  public Object getObject();

  public int getColor();

  public void setColor(int color);

  public int getDepth();

  public void setDepth(int depth);

  public int getFoundTimeStamp();

  public void setFoundTimeStamp(int foundTimeStamp);

  public int getFinishedTimeStamp();

  public void setFinishedTimeStamp(int finishedTimeStamp);

  public Enumeration getChildren();

  public void addChild(GraphNode child);
}
