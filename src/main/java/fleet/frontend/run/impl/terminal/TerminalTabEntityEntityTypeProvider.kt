/*
 * Registers the terminal tab entity type and the terminal-initialized marker type with the
 * database.
 */
package fleet.frontend.run.impl.terminal

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object TerminalTabEntityEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> get() = listOf(TerminalTabEntity, TerminalInitializedEntity)
}
