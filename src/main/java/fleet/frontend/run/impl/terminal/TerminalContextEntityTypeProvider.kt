/*
 * Registers TerminalContextEntity with the database so its attributes are known.
 */
package fleet.frontend.run.impl.terminal

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object TerminalContextEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> get() = listOf(TerminalContextEntity)
}
