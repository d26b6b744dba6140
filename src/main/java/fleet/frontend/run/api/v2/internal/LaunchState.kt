package fleet.frontend.run.api.v2.internal

import fleet.common.run.api.v2.LaunchUID
import fleet.common.run.api.v2.TaskIdentifier
import fleet.frontend.run.api.RunOrigin
import fleet.frontend.run.impl.v2.LaunchStrategy
import fleet.frontend.run.impl.v2.TaskLaunchDescription
import fleet.frontend.run.impl.v2.launchTasks
import fleet.frontend.run.impl.v2.toLaunchContext
import fleet.frontend.user.currentUser
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

private val logger: KLogger = KLoggers.logger("fleet.frontend.run.api.v2.internal.LaunchState")

/**
 * Launches [state], a task of [ref]: first its dependencies (each after its own), then the task,
 * one after another, stopping at the first that fails. [save] adds it to the recent tasks. Once
 * launched, the launch observers of the launched tasks are called. Gives the id of the launch, or
 * null when it could not be launched.
 */
suspend fun launchState(
  state: RunTaskState.Succeed,
  ref: RunTasksResult<*>,
  origin: RunOrigin? = null,
  launchDependencies: Boolean = true,
  save: Boolean = true,
): LaunchUID? {
  val tasks = if (launchDependencies) withDependenciesFirst(state, ref) else listOf(state)
  val strategy = LaunchStrategy.Sequentially(tasks.map { TaskLaunchDescription(it.id, it.params, it.presentation) }, emptyList())
  val launchContext = ref.toLaunchContext(state, mapOf(state.id to state.explicitModifiers))
  logger.info { "Launching ${state.id} (${origin ?: "no origin"}) with ${tasks.size - 1} dependencies" }
  return launchTasks(strategy, launchContext, currentUser().userId, save)
    .onSuccess { tasks.forEach { task -> task.params.launchObservers.forEach { it() } } }
    .onFailure { logger.warn(it) { "Failed to launch ${state.id}" } }
    .getOrNull()
}

/**
 * [state] after its dependencies, depth first; a dependency is looked up in [ref] under no explicit
 * modifiers and is listed once.
 */
private fun withDependenciesFirst(state: RunTaskState.Succeed, ref: RunTasksResult<*>): List<RunTaskState.Succeed> {
  val ordered = LinkedHashMap<TaskIdentifier, RunTaskState.Succeed>()
  fun visit(task: RunTaskState.Succeed) {
    if (task.id in ordered) return
    task.dependencies.forEach { dep ->
      (ref.tasks[TaskIdentifier(task.id.providerId, dep)]?.noExplicitModifiersValue as? RunTaskState.Succeed)?.let(::visit)
    }
    ordered[task.id] = task
  }
  visit(state)
  return ordered.values.toList()
}
