/*
 * Models a terminal task as a rhizomedb entity whose attributes are declared on the companion
 * object and accessed through delegated properties. The id and pty output are serializable and
 * indexed. The task, orchestrator, interruption channel and metadata are transient values, and the
 * subscriber is a reference flagged CASCADE_DELETE_BY. find uses the id index and then narrows the
 * matches to one subscriber.
 */
package fleet.frontend.run.api.terminal.orchestrator

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.navigation.common.api.PtyOutput
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.serialization.Contextual

data class TerminalTaskEntity(override val eid: EID) : Entity {
  var ptyOutput: PtyOutput? by PtyOutputAttr
  var meta by MetaAttr

  val id: TerminalTaskId by IdAttr
  val subscriber: PtyOutputSubscriberEntity by SubscriberAttr
  val task: TerminalTaskImpl by TaskAttr
  val interruptionChannel: ReceiveChannel<Unit> by InterruptionAttr

  companion object : EntityType<TerminalTaskEntity>(TerminalTaskEntity::class, ::TerminalTaskEntity) {
    /**
     * Indexed so that find can fetch candidates by id through entities(IdAttr, id).
     */
    val IdAttr: Required<TerminalTaskId> = requiredValue(
      name = "key",
      serializer = TerminalTaskId.serializer(),
      indexing = Indexing.INDEXED
    )

    val SubscriberAttr: Required<PtyOutputSubscriberEntity> = requiredRef(
      name = "subscriber",
      RefFlags.CASCADE_DELETE_BY
    )

    val TaskAttr: Required<TerminalTaskImpl> = requiredTransient(
      name = "task"
    )

    /**
     * Set through ptyOutput; until a value is assigned, the getter yields null.
     */
    val PtyOutputAttr: Optional<PtyOutput> = optionalValue(
      name = "pty",
      serializer = PtyOutput.serializer(),
      indexing = Indexing.INDEXED,
    )

    val OrchestratorAttr: Required<TerminalTaskOrchestrator> = requiredTransient(
      name = "orchestrator",
      indexing = Indexing.INDEXED
    )

    val InterruptionAttr: Required<ReceiveChannel<Unit>> = requiredTransient(
      name = "interruption",
      indexing = Indexing.INDEXED
    )

    /**
     * Defaults to an empty persistent map, so meta can be read before any entry is put.
     */
    val MetaAttr: Required<PersistentMap<String, @Contextual Any>> = requiredTransient(
      name = "meta",
      default = { persistentMapOf() }
    )

    // Returns the single task with this id in the given scope, or null; more than one match is an error.
    fun find(scope: PtyOutputSubscriberEntity, id: TerminalTaskId): TerminalTaskEntity? {
      var single: TerminalTaskEntity? = null
      var found = false
      // The id index may return tasks of several subscribers, and only those whose subscriber
      // equals scope count. For example, one id under subscribers A and B gives A's entity for
      // scope A.
      for (entity in entities(IdAttr, id)) {
        if (entity.subscriber == scope) {
          // A second match in the same scope fails require with IllegalArgumentException instead
          // of picking one.
          require(!found) { "Collection contains more than one matching element: $single, $entity" }
          single = entity
          found = true
        }
      }
      return single
    }
  }
}
