/*
 * Holds one step of a terminal task in the entity database, tied to its subscriber scope and task
 * id, with a serialized state and a metadata map that starts empty. Several steps may share a task
 * id.
 */
package fleet.frontend.run.api.terminal.orchestrator

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf

data class TerminalTaskStepEntity(override val eid: EID) : Entity {

  val id: TerminalTaskId by IdAttr
  var state: TerminalTaskStepState by StateAttr

  val scope: PtyOutputSubscriberEntity by SubscriberAttr

  var meta: PersistentMap<String, Any> by MetaAttr

  companion object : EntityType<TerminalTaskStepEntity>(::TerminalTaskStepEntity) {
    val IdAttr: Required<TerminalTaskId> = requiredValue("id", TerminalTaskId.serializer(), Indexing.INDEXED)
    /**
     * The step is deleted when its subscriber entity is deleted.
     */
    val SubscriberAttr: Required<PtyOutputSubscriberEntity> = requiredRef("subscriber", RefFlags.CASCADE_DELETE_BY)
    val StateAttr: Required<TerminalTaskStepState> = requiredValue("state", TerminalTaskStepState.serializer())
    val MetaAttr: Required<PersistentMap<String, Any>>  = requiredTransient("meta") { persistentMapOf() }

    /**
     * Looks up by the indexed id, then keeps only steps under the given scope, because the same id
     * can appear under other subscribers.
     */
    fun find(scope: PtyOutputSubscriberEntity, id: TerminalTaskId): List<TerminalTaskStepEntity> = entities(IdAttr, id).filter { it.scope == scope }
  }
}
