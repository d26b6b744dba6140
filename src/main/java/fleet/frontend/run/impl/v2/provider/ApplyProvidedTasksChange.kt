/*
 * Writes one batch of provided-task changes for a single provider lifetime inside one database
 * change. Removals delete the lifetime's task entities. Puts update the entity found by lifetime
 * and descriptor, or create one if none exists. The sorted dependency list replaces the lifetime's
 * whole dependency map.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskIdentifier
import fleet.frontend.run.api.v2.ProvidedTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.util.Either
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Applies a change to provided tasks to the database.
 */
internal class ApplyProvidedTasksChange(
  private val lifetime: SingleTaskProviderLifetimeEntity, 
  private val removals: Set<TaskDescriptor>, 
  private val puts: Map<TaskDescriptor, ProvidedTask>,
  private val sortedNodes: List<Pair<TaskDescriptor, Either<List<TaskDescriptor>, TaskError>>>
) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    // Marked ACTIVE on every batch, even an empty one.
    change.set(lifetime, SingleTaskProviderLifetimeEntity.lifetimeStatusAttr, LifetimeStatus.ACTIVE)
    removals.forEach { taskDescriptor ->
      entity(ProvidedRunTaskEntity.lifetimeIndexAttr, Pair(lifetime.eid, taskDescriptor))?.let { change.delete(it) }
    }
    puts.forEach { (descriptor, task) ->
      val taskEntity = entity(ProvidedRunTaskEntity.lifetimeIndexAttr, Pair(lifetime.eid, descriptor))
      // Null when task.task holds no value, which clears the stored type id too.
      val taskType = task.task.valueOrNull?.type?.id
      if (taskEntity != null) {
        change.set(taskEntity, ProvidedRunTaskEntity.taskAttr, task)
        change.set(taskEntity, ProvidedRunTaskEntity.taskTypeIdAttr, taskType)
      } else change.new(ProvidedRunTaskEntity) {
        it[ProvidedRunTaskEntity.lifetimeIndexAttr] = Pair(lifetime.eid, descriptor)
        it[ProvidedRunTaskEntity.taskIdAttr] = TaskIdentifier(lifetime.provider.provider.id, descriptor)
        it[ProvidedRunTaskEntity.taskTypeIdAttr] = taskType
        it[ProvidedRunTaskEntity.providerLifetimeAttr] = lifetime
        it[ProvidedRunTaskEntity.taskAttr] = task
        // Replay 1, no extra buffer, DROP_OLDEST: collectors get only the latest value and
        // emitting never suspends.
        it[ProvidedRunTaskEntity.collectorAttr] = MutableSharedFlow(1, 0, BufferOverflow.DROP_OLDEST)
      }
    }
    // Each entry keeps its position in sortedNodes, e.g. the third pair gets index 2.
    change.set(lifetime, SingleTaskProviderLifetimeEntity.taskDependenciesAttr, sortedNodes.mapIndexed { idx, (descriptor, dependencies) -> 
      descriptor to LifetimeDependencies(dependencies, idx)
    }.toMap())
  }
}
