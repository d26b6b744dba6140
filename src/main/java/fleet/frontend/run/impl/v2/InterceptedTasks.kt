/*
 * Publishes intercepted task entities from the shared database as a task provider and launches
 * each one once its state resolves. The provider turns the current entity set into a Clear
 * followed by Put updates for each task and its dependencies. launchInterceptedTasks reads that
 * same provider context, claims a task by deleting its entity, then either launches it or shows an
 * error notification.
 */
package fleet.frontend.run.impl.v2

import com.jetbrains.rhizomedb.entity
import fleet.common.run.impl.v2.InternalTaskError
import fleet.common.run.impl.v2.InterceptedTaskEntity
import fleet.common.run.impl.v2.asInternal
import fleet.frontend.notifications.createErrorNotification
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.TasksSubscription
import fleet.frontend.run.api.v2.TaskUpdate
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.launchState
import fleet.frontend.run.api.v2.internal.presentableName
import fleet.frontend.run.api.v2.internal.tasksFlow
import fleet.frontend.run.api.v2.internal.withTaskProviderSession
import fleet.frontend.run.api.v2.taskProvider
import fleet.frontend.run.impl.v2.provider.parse
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.kernel.shared
import fleet.protocol.run.v2.RpcTaskUpdate
import fleet.protocol.run.v2.TaskProviderId
import fleet.util.async.resourceOf
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import noria.model.ActionContext

/**
 * Used by both the provider and the session, so the session reads exactly the tasks this provider
 * publishes.
 */
private val interceptedProviderContext =
  TaskProviderContext("fleet.run/intercepted", Unit.serializer())

fun ContributionScope.interceptedTaskProvider() {
  taskProvider(TaskProviderId("fleet.run/intercepted")) {
    provides(interceptedProviderContext) {
      // Starting each emission with Clear drops tasks whose entities were deleted. mapLatest
      // abandons a conversion still running when a newer entity set arrives.
      resourceOf(TasksSubscription(
        mapOf(),
        query {
          InterceptedTaskEntity.all()
        }.asValuesFlow().mapLatest { entities ->
          listOf(TaskUpdate.Clear) + entities.flatMap { entity -> entity.asUpdates() }
        }
      ))
    }
  }
}

/**
 * The main task comes first, then one Put per dependency, each parsed with the entity's project
 * root in its context. The casts throw if parse returns anything other than a Put.
 */
private suspend fun InterceptedTaskEntity.asUpdates(): List<TaskUpdate> {
  val projectRoot = projectRoot
  val mainUpdateRpc = RpcTaskUpdate.Put(
    taskDescriptor = taskDescriptor,
    task = task
  )
  val mainUpdate = mainUpdateRpc.parse(context = {
    put(RunContextKeys.projectRoot, projectRoot)
  }) as TaskUpdate.Put
  val dependencyUpdates = dependencies.map { (taskDescriptor, task) ->
    RpcTaskUpdate.Put(
      taskDescriptor = taskDescriptor,
      task = task
    ).parse(context = {
      put(RunContextKeys.projectRoot, projectRoot)
    }) as TaskUpdate.Put
  }
  return listOf(mainUpdate) + dependencyUpdates
}

suspend fun launchInterceptedTasks(pluginScope: PluginScope) {
  withTaskProviderSession(interceptedProviderContext, Unit) {
    // conflate skips snapshots that arrive while one is still being handled, so only the newest
    // task map is processed.
    tasksFlow(ActionContext(pluginScope)).conflate().collect { tasks ->
      tasks.tasks.filter {
        // A task is skipped while its state is an Error whose reason is NotYetComputed. Every
        // other state passes.
        it.value.noExplicitModifiersValue
          .let { error -> (error as? RunTaskState.Error)?.reason?.asInternal() } !is InternalTaskError.NotYetComputed
      }.forEach { (id, task) ->
        // Only the first one to remove the intercepted entity launches the task
        val claimed = change {
          shared {
            // The lookup and the delete share one change, so true means this call removed the
            // entity. Null means it was already claimed.
            InterceptedTaskEntity.descriptorAttr.entity(id.descriptor)?.also { delete(it) } != null
          }
        }
        if (claimed) {
          pluginScope.launch {
            // Only Succeed launches, without dependencies or saving. Any state outside the listed
            // failures throws inside the launched coroutine.
            when (val state = task.noExplicitModifiersValue) {
              is RunTaskState.Succeed -> {
                launchState(state, tasks, launchDependencies = false, save = false)
              }
              else -> {
                val message = when (state) {
                  is RunTaskState.DependencyFailed -> "Dep ${state.depId} failed"
                  is RunTaskState.Error -> state.reason.presentableName()
                  is RunTaskState.ReqsNotSatisfied -> "Requirements not satisfied: ${state.reqs}"
                  else -> error("Unreachable")
                }
                change {
                  createErrorNotification(
                    message,
                    "Failed to launch intercepted task"
                  )
                }
              }
            }
          }
        }
      }
    }
  }
}
