/*
 * Declares a database entity for a task supplied by a provider. It links the task's identifier,
 * optional type, provider lifetime and in-memory task to a shared flow of collector functions.
 * Lookups go through the indexed identifier and type attributes. A unique index on an integer
 * paired with the task descriptor allows only one entity per such pair.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskIdentifier
import fleet.frontend.run.api.v2.ProvidedTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskTypeId
import fleet.util.openmap.SerializableOpenMap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.builtins.PairSerializer
import kotlinx.serialization.builtins.serializer

import noria.model.ActionContext

class ProvidedRunTaskEntity(override val eid: Int) : Entity {
  val taskId: TaskIdentifier by taskIdAttr
  val task: ProvidedTask by taskAttr
  val taskTypeId: TaskTypeId? by taskTypeIdAttr
  /**
   * Each emitted value is a function from the run context map and an optional action context to a
   * flow of results; the collectors worker emits these once per provided task.
   */
  val collector: MutableSharedFlow<(SerializableOpenMap<RunContextDomain>, ActionContext?) -> Flow<SingleTaskResult>> by collectorAttr
  val providerLifetime: SingleTaskProviderLifetimeEntity by providerLifetimeAttr

  companion object : EntityType<ProvidedRunTaskEntity>(ProvidedRunTaskEntity::class, ::ProvidedRunTaskEntity) {
    /**
     * Indexed but not unique, so several entities can share one task identifier; byTaskId
     * therefore returns a set.
     */
    val taskIdAttr: Attributes<ProvidedRunTaskEntity>.Required<TaskIdentifier> = requiredValue("taskId", TaskIdentifier.serializer(), Indexing.INDEXED)
    val taskTypeIdAttr: Attributes<ProvidedRunTaskEntity>.Optional<TaskTypeId> = optionalValue("taskTypeId", TaskTypeId.serializer(), Indexing.INDEXED)
    /**
     * Unique index: two entities with the same integer and descriptor pair cannot coexist.
     */
    val lifetimeIndexAttr: Attributes<ProvidedRunTaskEntity>.Required<Pair<Int, TaskDescriptor>> = requiredValue("lifetimeIndex", PairSerializer(Int.serializer(), TaskDescriptor.serializer()), Indexing.UNIQUE)
    val providerLifetimeAttr: Attributes<ProvidedRunTaskEntity>.Required<SingleTaskProviderLifetimeEntity> = requiredRef("providerLifetime")
    /**
     * Transient attributes take no serializer, so they can hold the live task object and the
     * shared flow.
     */
    val taskAttr: Attributes<ProvidedRunTaskEntity>.Required<ProvidedTask> = requiredTransient("task")
    val collectorAttr: Attributes<ProvidedRunTaskEntity>.Required<MutableSharedFlow<(SerializableOpenMap<RunContextDomain>, ActionContext?) -> Flow<SingleTaskResult>>> = requiredTransient("collector")

    /**
     * Returns an empty set when no entity carries the identifier.
     */
    fun byTaskId(taskIdentifier: TaskIdentifier): Set<ProvidedRunTaskEntity> = taskIdAttr.entities(taskIdentifier)
  }
}
