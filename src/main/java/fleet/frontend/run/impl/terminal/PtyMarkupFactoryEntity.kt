package fleet.frontend.run.impl.terminal

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.run.api.pty.PtyMarkupProcessor

/** A processor that marks up pty output lines (links to files, URLs), as ptyMarkupProcessor contributes it. */
data class PtyMarkupFactoryEntity(override val eid: EID) : Entity {
  val processor: PtyMarkupProcessor by processorAttr

  companion object : EntityType<PtyMarkupFactoryEntity>(PtyMarkupFactoryEntity::class, ::PtyMarkupFactoryEntity) {
    val processorAttr = requiredTransient<PtyMarkupProcessor>("processor")
  }
}
