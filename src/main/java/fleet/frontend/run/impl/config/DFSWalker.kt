/*
 * Tests by depth-first search whether a start node lies on a cycle in an adjacency map.
 */
package fleet.frontend.run.impl.config

object DFSWalker {
  /** Checks whether [node] can reach itself again by following the edges of [graph]. */
  fun <T> hasCycle(node: T, graph: Map<T, List<T>>): Boolean {
    return hasCycle(node, graph, mutableSetOf(), node, true)
  }

  private fun <T> hasCycle(node: T, graph: Map<T, List<T>>, inProgress: MutableSet<T>, startNode: T, isStart: Boolean): Boolean {
    // isStart stops the first call from matching the start node against itself.
    if (!isStart && node == startNode) {
      return true
    }
    // Cycles that do not pass through the start node end here: for a->b, b->c, c->b started from
    // a, the result is false.
    if (inProgress.contains(node)) {
      return false
    }
    val edges = graph.getOrElse(node) { return false }
    var cycleFound = false
    inProgress.add(node)
    for (edge in edges) {
      if (hasCycle(edge, graph, inProgress, startNode, false)) {
        cycleFound = true
        break
      }
    }
    inProgress.remove(node)
    return cycleFound
  }
}
