/*
 * Turns each batch of task updates into one database change and keeps an in-memory dependency
 * graph in step with it. A batch is folded into puts and removals, and the graph is patched and
 * sorted. Both are passed to ApplyProvidedTasksChange before the graph state flow is updated.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.entities
import fleet.common.run.api.v2.TaskError
import fleet.frontend.run.api.v2.ProvidedTask
import fleet.frontend.run.api.v2.TaskUpdate
import fleet.kernel.change
import fleet.protocol.run.v2.TaskDescriptor
import fleet.util.Either
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Collects updates from the subscription and applies them to the database.
 */
internal class TaskUpdateCollector(
  private val dependencyGraph: MutableStateFlow<Map<TaskDescriptor, Either<List<TaskDescriptor>, TaskError>>>,
  private val lifetime: SingleTaskProviderLifetimeEntity
) : FlowCollector<List<TaskUpdate>> {
  override suspend fun emit(updates: List<TaskUpdate>) {
    val puts: MutableMap<TaskDescriptor, ProvidedTask> = mutableMapOf()
    val removals: MutableSet<TaskDescriptor> = mutableSetOf()
    // Later updates win and puts and removals stay disjoint, e.g. Remove A then Put A leaves only
    // a put.
    updates.forEach { taskUpdate ->
      when (taskUpdate) {
        is TaskUpdate.Clear -> {
          puts.clear()
          // Clear forgets earlier puts and queues each task stored for this lifetime.
          removals.addAll(entities(ProvidedRunTaskEntity.providerLifetimeAttr, lifetime).map { it.taskId.descriptor })
        }
        is TaskUpdate.Put -> {
          puts[taskUpdate.taskDescriptor] = taskUpdate.task
          removals.remove(taskUpdate.taskDescriptor)
        }
        is TaskUpdate.Remove -> {
          puts.remove(taskUpdate.taskDescriptor)
          removals.add(taskUpdate.taskDescriptor)
        }
      }
    }
    val newGraph = dependencyGraph.value.toMutableMap().also { newGraph ->
      puts.forEach { (td, task) ->
        newGraph[td] = task.dependencies
      }
      removals.forEach { td ->
        newGraph.remove(td)
      }
    }.toMap()
    val sortedNodes = newGraph.cycleFreeAndSorted()
    change(ApplyProvidedTasksChange(lifetime, removals, puts, sortedNodes))
    // Updated only after the change call returns; if it throws, the graph keeps its previous
    // value.
    dependencyGraph.value = newGraph
  }
}
