/*
 * Marks the given run node as stopped by updating its status.
 */
package fleet.frontend.run.impl.v2

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.setStatusToStopped

suspend fun stopRunNode(runNodeEntity: RunNodeEntity) {
  runNodeEntity.setStatusToStopped()
}
