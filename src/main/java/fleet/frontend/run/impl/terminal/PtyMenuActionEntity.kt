package fleet.frontend.run.impl.terminal

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import noria.model.Action

/** Makes an action of a terminal tab's context menu from the tab's [TerminalContext]. */
internal data class PtyMenuActionEntity(override val eid: EID) : Entity {
  val factory: (TerminalContext) -> Action by factoryAttr

  companion object : EntityType<PtyMenuActionEntity>(PtyMenuActionEntity::class, ::PtyMenuActionEntity) {
    val factoryAttr = requiredTransient<(TerminalContext) -> Action>("factory")
  }
}
