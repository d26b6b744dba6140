/*
 * Records in the rhizomedb store which PTY output a subscriber entity follows, along with the
 * TerminalBlockStore built for it. The companion's find gets that record back from a subscriber
 * and output pair.
 */
package fleet.frontend.run.impl.terminal.blocks

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities

import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.navigation.common.api.PtyOutput
import fleet.util.singleOrNullOrThrow

data class TerminalExecutionUnitsEntity(override val eid: Int) : Entity {
  val ptyOutput: PtyOutput by ptyOutputAttr

  val subscriberEntity: PtyOutputSubscriberEntity by ptyOutputSubscriberAttr

  val store: TerminalBlockStore by storeAttr

  companion object : EntityType<TerminalExecutionUnitsEntity>(TerminalExecutionUnitsEntity::class, ::TerminalExecutionUnitsEntity) {
    val ptyOutputAttr = requiredValue("ptyOutput", PtyOutput.serializer(), Indexing.INDEXED)
    /**
     * References the subscriber entity; find follows this reference backwards to list every entity
     * for one subscriber.
     */
    val ptyOutputSubscriberAttr = requiredRef<PtyOutputSubscriberEntity>("ptyOutputSubscriber", RefFlags.CASCADE_DELETE_BY)
    val storeAttr = requiredTransient<TerminalBlockStore>("store")

    fun find(subscriber: PtyOutputSubscriberEntity, ptyOutput: PtyOutput): TerminalExecutionUnitsEntity? {
      // Filters by ptyOutput equality after the subscriber lookup, expecting no more than one
      // match per pair.
      return ptyOutputSubscriberAttr.entities(subscriber).singleOrNullOrThrow { it.ptyOutput == ptyOutput }
    }
  }
}
