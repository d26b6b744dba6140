/*
 * Registers one terminal tool per output flavor. The unique index on OutputKindAttr lets
 * getTerminalTool find the single entity for a flavor.
 */
package fleet.frontend.run.impl.terminal

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity

import fleet.navigation.common.api.PtyOutputFlavor

data class TerminalToolEntity(override val eid: EID) : Entity {

  val outputKind: PtyOutputFlavor by OutputKindAttr
  val tool: TerminalTool by ToolAttr

  companion object : EntityType<TerminalToolEntity>(TerminalToolEntity::class, ::TerminalToolEntity) {
    val OutputKindAttr = requiredValue(
      "outputKind",
      PtyOutputFlavor.serializer(),
      Indexing.UNIQUE
    )

    /**
     * Transient, so the attribute holds the live TerminalTool object in memory rather than a
     * serialized value.
     */
    val ToolAttr = requiredTransient<TerminalTool>(
      "tool"
    )
  }
}

/** The tool registered for [flavor], or null when there is none. */
fun getTerminalTool(flavor: PtyOutputFlavor): TerminalTool? = entity(TerminalToolEntity.OutputKindAttr, flavor)?.tool
