/*
 * Deletes the progress entity in a change; if that progress was canceled, it also deletes the
 * resulting run node in a shared change through WithRunProgressSharedDelete.
 */
package fleet.frontend.run.api

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.IOError
import fleet.api.RpcResult
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.shared

class WithRunProgressChange(
  private val progressEntity: RunProgressEntity,
  private val result: RpcResult<RunNodeEntity, IOError>,
) : (ChangeScope) -> Unit by { change ->
  if (progressEntity.canceled) {
    change.delete(progressEntity)
    change.shared(WithRunProgressSharedDelete(result))
  } else {
    change.delete(progressEntity)
  }
}
