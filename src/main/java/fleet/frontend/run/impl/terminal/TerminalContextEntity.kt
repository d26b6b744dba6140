/*
 * Database entity holding one tab's TerminalContext and immutable flag. The context is kept only
 * in memory, while the tab reference and flag are stored attributes.
 */
package fleet.frontend.run.impl.terminal

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import kotlinx.serialization.builtins.serializer

internal data class TerminalContextEntity(override val eid: EID) : Entity {
  val terminalTabEntity: TerminalTabEntity by terminalTabEntityAttr
  val context: TerminalContext by contextAttr
  val isImmutable: Boolean by isImmutableAttr

  companion object : EntityType<TerminalContextEntity>(TerminalContextEntity::class, ::TerminalContextEntity) {
    /**
     * UNIQUE allows at most one context per tab; CASCADE_DELETE_BY removes this entity when the
     * tab is deleted.
     */
    val terminalTabEntityAttr = requiredRef<TerminalTabEntity>("terminalTabEntity", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    val contextAttr = requiredTransient<TerminalContext>("context")
    val isImmutableAttr = requiredValue("isImmutable", Boolean.serializer())
  }
}
