/*
 * Supplies TerminalTaskEntity and TerminalTaskStepEntity as entity types; the getter builds a new
 * list on each read.
 */
package fleet.frontend.run.api.terminal.orchestrator

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object TerminalTaskEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> get() {
    return listOf(TerminalTaskEntity, TerminalTaskStepEntity)
  }
}
