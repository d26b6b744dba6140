/*
 * Defines the Stop Test action. On perform, it reads the selected test nodes and collects the run
 * nodes to stop for each of them. It then stops each run node in its own saga through a shared
 * change. If there is nothing to stop, it propagates instead of acting.
 */
package fleet.frontend.run.impl.test.view

import fleet.common.run.api.test.TestNodeEntity
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.kernel.shared
import noria.model.Action
import noria.model.LastAppearedDataKey
import noria.model.PerformScope
import noria.model.Requirement
import noria.model.buildAction

private class StopSelectedTestNodesAction(
  private val selectedTestNodes: Requirement<List<TestNodeEntity>>,
  private val pluginScope: PluginScope,
) : (PerformScope) -> Unit {
  override fun invoke(callback: PerformScope) {
    // One selected node can yield several run nodes, and different selections can share a run
    // node; toSet drops duplicates so each run node is stopped once.
    val nodes = callback.safeValue(selectedTestNodes).flatMap { findRunNodeEntitiesToStop(it) }.toSet()
    if (nodes.isNotEmpty()) {
      with(pluginScope) {
        for (runningNode in nodes) {
          // Each node gets its own saga keyed by that node, so the stops do not wait on one
          // another.
          saga(runningNode) {
            change {
              shared {
                runningNode.sharedStopTestNode()
              }
            }
          }
        }
      }
    }
    else {
      // When nothing is found to stop, the action is not consumed, so propagate passes the request
      // on.
      callback.propagate()
    }
  }

}

/** The tests selected in the focused test tree. */
internal val SelectedTestNodesDataKey: LastAppearedDataKey<List<TestNodeEntity>> = LastAppearedDataKey("run/selected-test-nodes")

/** Stops the runs of the selected tests. */
internal fun stopSelectedTestNodesAction(pluginScope: PluginScope): Action =
  buildAction(TestTreeActionIds.StopTest.id, "Stop Test") {
    callback(StopSelectedTestNodesAction(required(SelectedTestNodesDataKey), pluginScope))
  }
