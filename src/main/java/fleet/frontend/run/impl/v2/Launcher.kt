/*
 * Turns frontend launch descriptions into serializable forms and starts a launch through the
 * single LauncherApi service. launchTasks drives the whole flow. It aborts earlier launches of the
 * same selected task whose steps have all finished, then creates a new LaunchUID. It pre-opens a
 * PTY output view where the strategy's leading task needs one and optionally records the launch in
 * recents. Finally it serializes the strategy and context and sends them in a durable RPC call.
 * The PTY state entity is created with the same launch id that the service later receives.
 */
package fleet.frontend.run.impl.v2

import fleet.api.UserId
import fleet.common.run.api.isTerminal
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.api.v2.LaunchStepEntity
import fleet.common.run.api.v2.LaunchUID
import fleet.common.run.api.v2.PtyTaskLauncherParams
import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.allowParallelRunLauncherModifier
import fleet.common.run.api.v2.internal.LauncherApi
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.run.api.v2.internal.SerializableLaunchContext
import fleet.common.run.api.v2.internal.SerializableLaunchStrategy
import fleet.common.run.api.v2.internal.SerializableTaskLaunchDescription
import fleet.common.run.api.v2.internal.SerializableTaskLauncherModifier
import fleet.common.run.impl.v2.serializedModifier
import fleet.common.topology.all
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.navigate
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.impl.v2.view.PtyOutputViewEntity
import fleet.kernel.change
import fleet.kernel.shared
import fleet.navigation.common.api.PtyOutput
import fleet.navigation.common.api.PtyOutputLocation
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.common.api.ptyOutputTypeId
import fleet.protocol.run.v2.TaskModifierKind
import fleet.rpc.client.durable
import fleet.util.UID
import fleet.util.async.catching
import fleet.util.openmap.SerializedValue
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * The selected task always contributes its own context. Every other task contributes only when the
 * state picked by its modifier set is Succeed, using an empty set when it has none. Tasks whose
 * modifier set is empty are dropped from taskModifiers.
 */
public fun <T : Any> RunTasksResult<T>.toLaunchContext(
  selectedTask: RunTaskState.Succeed,
  taskModifiers: Map<TaskIdentifier, Set<TaskModifierKind>>,
  isReusable: Boolean = true,
): LaunchContext<T> {
  return LaunchContext(
    selectedTaskId = selectedTask.id,
    taskModifiers = taskModifiers.filterValues { it.isNotEmpty() },
    runTasksContext = tasks.mapNotNull { (taskId, runTaskState) ->
      when (taskId) {
        // Takes the context from the selectedTask argument rather than from the map's state for
        // this id.
        selectedTask.id -> taskId to selectedTask.context
        else -> (runTaskState[taskModifiers.getOrDefault(taskId, emptySet())] as? RunTaskState.Succeed)?.context?.let { taskId to it }
      }
    }.toMap().toPersistentMap(),
    providerContext = providerContext,
    providerContextValue = providerContextValue,
    isReusable = isReusable
  )
}

/**
 * The launcher params are JSON-encoded with the launcher id's serializer through an unchecked
 * cast. Every launcher modifier must yield a serialized value, or the !! throws.
 */
@Suppress("UNCHECKED_CAST")
private fun TaskLaunchDescription.toSerializable(): SerializableTaskLaunchDescription =
  SerializableTaskLaunchDescription(
    taskId = taskId,
    launcherId = params.launcherId.id,
    launcherParams = Json.encodeToJsonElement(params.launcherId.serializer as KSerializer<Any?>, params.launcherParams),
    presentation = presentation,
    launcherModifiers = params.launcherModifiers.map { modifier ->
      SerializableTaskLauncherModifier(
        modifier,
        serializedModifier(params, modifier)!!.json,
        null
      )
    }
  )

/**
 * Mirrors the strategy tree recursively, keeping each node's InParallel or Sequentially kind.
 */
internal fun LaunchStrategy.toSerializable(): SerializableLaunchStrategy =
  when (this) {
    is LaunchStrategy.InParallel -> SerializableLaunchStrategy.InParallel(tasks = tasks.map { it.toSerializable() },
                                                                          childStrategies = childStrategies.map { it.toSerializable() })
    is LaunchStrategy.Sequentially -> SerializableLaunchStrategy.Sequentially(tasks = tasks.map { it.toSerializable() },
                                                                              childStrategies = childStrategies.map { it.toSerializable() })
  }

/**
 * The provider context id is sent beside the serialized value, which was encoded with that
 * provider's serializer.
 */
internal fun <T : Any> LaunchContext<T>.toSerializable(): SerializableLaunchContext =
  SerializableLaunchContext(
    selectedTaskId = selectedTaskId,
    taskModifiers = taskModifiers,
    runTasksContext = runTasksContext,
    providerContextId = providerContext.id,
    providerContextValue = SerializedValue.fromDeserializedValue(providerContextValue, providerContext.serializer),
    isReusable = isReusable
  )

public suspend fun launchTasks(
  strategy: LaunchStrategy,
  launchContext: LaunchContext<*>,
  initiator: UserId?,
  addToRecents: Boolean,
): Result<LaunchUID> {
  val launchServices = all(LauncherApi)
  // Exactly one LauncherApi must be present. Zero or several throw IllegalArgumentException, with
  // a message listing what was found.
  val launchService = requireNotNull(launchServices.singleOrNull()?.api) {
    "Expected a single LauncherApi, found ${launchServices.size}: $launchServices"
  }
  // Runs before the new id exists, so the launch being started can never be among those aborted.
  launchService.clearPreviousRuns(launchContext)
  val id = LaunchUID(UID.random())
  strategy.preOpenPtyTabIfRequired(id)
  if (addToRecents) {
    recordRecentTask(launchContext, id)
  }
  val serializableStrategy = strategy.toSerializable()
  val serializableContext = launchContext.toSerializable()
  // Only the remote call's failure is captured in the Result. Exceptions from cleanup, PTY
  // pre-opening or recents propagate. On success the result carries the locally created id.
  return catching {
    durable {
      launchService.launchTasks(
        id,
        serializableStrategy,
        serializableContext,
        initiator
      )
    }
  }.map {
    id
  }
}

private suspend fun LaunchStrategy.preOpenPtyTabIfRequired(id: LaunchUID) {
  // Only the first task of a leaf strategy is checked, and tasks.first() throws on an empty leaf.
  // InParallel descends into every child. Sequentially descends only into the first, so
  // Sequentially with children [A, B] opens at most A's view.
  when (this) {
    is LaunchStrategy.InParallel ->
      if (childStrategies.isNotEmpty()) childStrategies.forEach { it.preOpenPtyTabIfRequired(id) }
      else tasks.first().checkParamsAndOpenPty(id)
    is LaunchStrategy.Sequentially ->
      if (childStrategies.isNotEmpty()) childStrategies.first().preOpenPtyTabIfRequired(id)
      else tasks.first().checkParamsAndOpenPty(id)
  }
}

// Aborts earlier launches of the same task whose steps have all finished
private suspend fun LauncherApi.clearPreviousRuns(launchContext: LaunchContext<*>) {
  LaunchEntity.all().filter { launch ->
    launch.context.selectedTaskId == launchContext.selectedTaskId &&
      launch.steps.all { step -> step.status.isTerminal() }
  }.forEach { previousResult ->
    abortAndCleanupLaunch(previousResult.launchUid, 0)
  }
}

private suspend fun TaskLaunchDescription.checkParamsAndOpenPty(id: LaunchUID) {
  // Launchers whose params are not PTY params get no pre-opened view.
  if (params.launcherParams !is PtyTaskLauncherParams) return
  val allowParallelRun =
    params.get(allowParallelRunLauncherModifier)?.allowParallelRun ?: true
  // allowParallelRun is true when the modifier is absent. When it is false and any recorded step
  // of this task is not terminal, no view is opened.
  if (!allowParallelRun && !LaunchStepEntity.entities(taskId).all { it.status.isTerminal() }) return

  // A fresh location id that also serves as the PtyOutput id, linking the output to its view.
  val viewLocation = PtyOutputLocation(UID.random(), null, null)
  // The shared state entity and the view wrapping it, with the task's presentation, are created in
  // one change.
  change {
    shared {
      PtyOutputStateEntity(
        ptyOutput = PtyOutput(viewLocation.id),
        launchId = id,
        activeTaskId = this@checkParamsAndOpenPty.taskId,
        viewLocation = ViewLocation(ptyOutputTypeId, viewLocation),
        viewLocationSerializer = PtyOutputLocation.serializer()
      )
    }.let { state ->
      PtyOutputViewEntity(stateEntity = state,
                          initialPresentation = presentation)
    }
  }
  // Shows the new view in the last focused window.
  navigate(ptyOutputTypeId, viewLocation, ShowOpts(window = lastFocusedWindow()))
}
