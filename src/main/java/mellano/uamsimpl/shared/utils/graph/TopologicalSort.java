/*
 * Sorts an array of graph nodes in place by their natural ordering.
 */
package mellano.uamsimpl.shared.utils.graph;

import java.util.Arrays;

/**
 * Implementation of Topological Sort.
 */
public class TopologicalSort
{
  public static void sort(GraphNode[] list)
  {
    Arrays.sort(list);
  }
}
