package mellano.uamsimpl.server.storage.ha.cluster.nnc;

import mellano.uams.infra.fsm.StatesMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Utilities
{
  /*
   * Creates a node state for each given key; all nodes share the same states map.
   */
  public static StatesMap<String, NodeClusterState<String, Object>> createStates(Set<String> nodes)
  {
    Map<String, NodeClusterState<String, Object>> statesMap = new HashMap<String, NodeClusterState<String, Object>>(nodes.size());
    // Each node receives this same states object, which is built before any node exists. The Set
    // rules out duplicate keys.
    StatesMap<String, NodeClusterState<String, Object>> states = new StatesMap<String, NodeClusterState<String,Object>>(statesMap);
    
    for (String key : nodes)
    {
      statesMap.put(key, new Node<String, Object>(key, states)); 
    }
    return states;
  }
}
