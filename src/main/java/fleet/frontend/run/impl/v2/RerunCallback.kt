package fleet.frontend.run.impl.v2

import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.takeIfExists
import fleet.common.run.api.v2.internal.LauncherApi
import fleet.common.topology.all
import fleet.frontend.run.api.RunOrigin
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.launchState
import fleet.frontend.run.impl.v2.provider.CurrentRelaunchTaskEntity
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.waitForNotNull
import fleet.kernel.withEntities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import noria.model.PerformScope
import noria.model.PresenterScope

private class RerunCallback(private val entity: CurrentRelaunchTaskEntity, private val state: RunTaskState, private val callback: PerformScope) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Suspends until exactly one LauncherApi is present; none or several keep it waiting.
    val launcherApi = waitForNotNull { all(LauncherApi).singleOrNull() }
    val tasksResult = withEntities(entity) {
      // Existence is checked inside a change, so a task entity deleted meanwhile ends the rerun
      // without stopping anything.
      val allow = change { entity.takeIfExists() != null }
      if (allow) entity.tasksResult else null
    } ?: return

    try {
      launcherApi.api.abortAndCleanupLaunch(entity.launchContextEntity.launchUid, 5).await()
      // State must be Succeed here or this cast throws.
      launchState(state as RunTaskState.Succeed, tasksResult, origin = RunOrigin.RESTART)
    } finally {
      // runs even if stopping or relaunching fails
      callback.coroutineScope.saga(entity) {
        change { entity.delete() }
      }
    }
  }
}

/**
 * Gives the action of [scope] the callback that stops the launch of [entity] and launches its task
 * again, with the modifiers it was launched with; no callback while that task can't be launched.
 */
internal fun rerun(scope: PresenterScope, entity: CurrentRelaunchTaskEntity) {
  val context = entity.launchContextEntity.context
  val state = entity.tasksResult.tasks[context.selectedTaskId]?.get(context.taskModifiers[context.selectedTaskId].orEmpty())
  if (state !is RunTaskState.Succeed) return
  scope.callback {
    coroutineScope.launch { RerunCallback(entity, state, this@callback)(this) }
  }
}
