package fleet.frontend.run.impl.terminal

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType

/** Marks a workspace in which the terminal was opened on start once, so it is not opened again. */
data class TerminalInitializedEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<TerminalInitializedEntity>(TerminalInitializedEntity::class, ::TerminalInitializedEntity)
}
