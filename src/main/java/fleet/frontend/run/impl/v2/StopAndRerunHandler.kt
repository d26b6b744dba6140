package fleet.frontend.run.impl.v2

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.takeIfExists
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunNodeEntity
import fleet.frontend.run.api.stopAndRerunAsyncV1
import fleet.kernel.saga
import noria.model.PerformScope
import noria.model.Requirement

private class StopAndRerunHandler(private val entity: Entity, private val contextNodeReq: Requirement<RunNodeEntity?>) : (PerformScope) -> Unit {
  override fun invoke(callback: PerformScope) {
    callback.coroutineScope.saga(entity) {
      // Read inside the saga, so a node deleted by then becomes null.
      val contextNode = callback.getValue(contextNodeReq)?.takeIfExists()
      // Throws if the entity is not a RunConfigEntity.
      stopAndRerunAsyncV1(contextNode, entity as RunConfigEntity)
    }
  }
}

/** The callback that stops the run of the config [entity] (or of the focused run node) and runs it again. */
internal fun RunConfigCallback(entity: Entity, contextNodeReq: Requirement<RunNodeEntity?>): (PerformScope) -> Unit =
  StopAndRerunHandler(entity, contextNodeReq)
