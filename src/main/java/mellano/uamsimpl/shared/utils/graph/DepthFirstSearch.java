package mellano.uamsimpl.shared.utils.graph;

import java.util.Enumeration;

public class DepthFirstSearch
{

	public static final String PN_PRINT_VISITED_NOTES =	"uams.dfs.print";
	
  /**
   * Never reset, so stamps keep growing across calls. Only their order within one run is
   * meaningful.
   */
  private static int timeStamp = 0;
  /**
   * Perform depth first search on the given graph of nodes.
   * The nodes must implement GraphNode. GraphNodeVisitor is an interface to allow
   * flexibility in object visitation. The color of the nodes is reset everytime
   * dfs is called.
   * @param graph an array of all nodes in the graph.
   */
  public static void performDFS(GraphNode[] graph, GraphNodeVisitor visitor)
    throws Exception
  {
    GraphNode node = null;
    //clear the color of all the nodes (0 = white)
    for (int u=0;u<graph.length;u++)
    {
      node = graph[u];
      node.setColor(0);
    }
    //start the search
    for (int u=0;u<graph.length;u++)
    {
      node = graph[u];
      if (node.getColor()==0)
      {
        dfsVisit(node, visitor, 0);
      }
    }
  }

  private static void dfsVisit(GraphNode node, GraphNodeVisitor visitor, int depth)
    throws Exception
  {
    // The property is read on every visit, so tracing can be switched on while running.
    if(System.getProperty(PN_PRINT_VISITED_NOTES,"false").equals("true"))
    	System.out.println("Visiting "+depth+" : "+node.getObject().toString());
    //mark the node as being visited (1 = gray).
    node.setColor(1);
    //set the depth and time stamp to the node.
    node.setDepth(depth);
    node.setFoundTimeStamp(++timeStamp);
    //visit all the children of the node.
    for (Enumeration children = node.getChildren();children!=null && children.hasMoreElements();)
    {
      GraphNode child = (GraphNode)children.nextElement();
      // 0 is unvisited, 1 is on the current path, 2 is finished.
      if (child.getColor()==0)
      {
        dfsVisit(child, visitor, depth+1);
      }
      //stop right the way if a cycle found.
      if (child.getColor()==1)
      {
        throw new Exception("Graph contains loop.");
      }
    }
    //mark the node as finished (2 = black).
    node.setColor(2);
    //set the time stamp for the node as when it is finished.
    node.setFinishedTimeStamp(++timeStamp);
    //visit the node
    //this visitation should be done by the visitor.
    if (visitor!=null)
      visitor.visit(node);
  }

  public static void main (String[] args) throws Exception
  {
    GraphNodeVisitor visitor = new GraphNodeVisitor()
    {
      public void visit(GraphNode node)
      {
        System.out.println(node);
      }
    };
    // Expected finish stamps on a first run: e 5, d 6, f 8, b 9, c 11, a 12. The visitor prints e,
    // d, f, b, c, a, and the sort gives the same order.
    GraphNode[] graph = new GraphNode[6];
    graph[0] = new GraphNodeImpl("a", new Integer(1));
    graph[1] = new GraphNodeImpl("b", new Integer(2));
    graph[2] = new GraphNodeImpl("c", new Integer(3));
    graph[3] = new GraphNodeImpl("d", new Integer(4));
    graph[4] = new GraphNodeImpl("e", new Integer(5));
    graph[5] = new GraphNodeImpl("f", new Integer(6));
    graph[0].addChild(graph[1]);
    graph[0].addChild(graph[2]);
    graph[1].addChild(graph[3]);
    graph[3].addChild(graph[4]);
    graph[1].addChild(graph[5]);
    performDFS(graph,visitor);

    //sort it
    System.out.println("###########Topological sort#############");
    mellano.uamsimpl.shared.utils.graph.TopologicalSort.sort(graph);
    for (int i=0;i<graph.length;i++)
    {
      System.out.println(graph[i]);
    }

  }
}
