package fleet.frontend.run.api.terminal.orchestrator

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

/**
 * A new orchestrator entity type must be added to this list.
 */
object TerminalTaskEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> {
    return listOf(TerminalTaskEntity, TerminalTaskStepEntity)
  }
}
