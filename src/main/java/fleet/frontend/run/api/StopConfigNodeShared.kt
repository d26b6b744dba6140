/*
 * Stops the selected run configuration inside a shared change scope.
 */
package fleet.frontend.run.api

import fleet.common.run.api.RunConfigEntity
import fleet.kernel.SharedChangeScope

internal class StopConfigNodeShared(private val selectedNode: RunConfigEntity) : (SharedChangeScope) -> Unit by {
  selectedNode.stop(it)
}
