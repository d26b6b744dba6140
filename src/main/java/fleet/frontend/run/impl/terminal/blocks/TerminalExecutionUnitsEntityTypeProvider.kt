/*
 * Registers TerminalExecutionUnitsEntity as the single entity type this provider contributes to
 * the database.
 */
package fleet.frontend.run.impl.terminal.blocks

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object TerminalExecutionUnitsEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> get() {
    return listOf(TerminalExecutionUnitsEntity)
  }
}
