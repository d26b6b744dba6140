/*
 * Builds the Stop action, which picks one target: the focused launch, then the focused run node,
 * and otherwise the most recent active launch or root run node. The presenter gives the action a
 * callback that starts a saga on that target, to abort a launch through the launcher API or to
 * stop a run node. No callback is given when no target is found, or when only a launch fits but no
 * launcher API is available.
 */
package fleet.frontend.run.impl.v2

import com.jetbrains.rhizomedb.takeIfExists
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.api.v2.internal.LauncherApi
import fleet.common.topology.all
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.RunNodeDataKey
import fleet.frontend.run.api.v2.LaunchEntityDataKey
import com.jetbrains.rhizomedb.Entity
import fleet.common.run.api.isTerminal
import fleet.kernel.saga
import noria.model.ActionBuilder
import noria.model.Presenter
import noria.model.PresenterScope

object StopRunAction : (ActionBuilder) -> Presenter {
  override operator fun invoke(action: ActionBuilder): Presenter {
    action.allowSupervisor()
    action.setDefaultIcon(icon = IconKeys.Stop)
    val contextNodeRequirement = action.optional(RunNodeDataKey)
    val launchEntityRequirement = action.optional(LaunchEntityDataKey)
    return action.dynamic {
      val launchEntity = getValue(launchEntityRequirement)?.takeIfExists()
      // Null when there is no launcher API or more than one.
      val launcherApi = all(LauncherApi).singleOrNull()?.api
      val contextNodeEntity = getValue(contextNodeRequirement)?.takeIfExists()
      when {
        // Without a launcher API a focused launch is passed over, and the focused run node is
        // tried next.
        launchEntity != null && launcherApi != null -> {
          stopImpl(launcherApi, launchEntity)
        }
        contextNodeEntity != null -> {
          stopImpl(contextNodeEntity)
        }
        else -> {
          // The fallback goes by what is running, not by focus.
          when (val target = mostRecentActiveConfig()) {
            is LaunchEntity -> {
              if (launcherApi != null) {
                stopImpl(launcherApi, target)
              }
            }
            is RunNodeEntity -> {
              stopImpl(target)
            }
            else -> Unit
          }
        }
      }
    }
  }
}

/** Stops [launchEntity]: its steps are aborted, and the action does not wait for them. */
internal fun PresenterScope.stopImpl(launcherApi: LauncherApi, launchEntity: LaunchEntity) {
  callback {
    coroutineScope.saga(launchEntity) {
      abortLaunch(launcherApi, launchEntity)
    }
  }
}

/** Stops the run of [runNodeEntity]. */
internal fun PresenterScope.stopImpl(runNodeEntity: RunNodeEntity) {
  callback {
    coroutineScope.saga(runNodeEntity) {
      stopRunNode(runNodeEntity)
    }
  }
}

/** The newest launch with a step still going, or the newest run that is still going; null when nothing runs. */
internal fun mostRecentActiveConfig(): Entity? {
  // A launch with no steps is never active, since any on an empty list is false.
  val launches = LaunchEntity.all().filter { launch -> launch.steps.any { !it.status.isTerminal() } }
  // Only root run nodes count.
  val runNodes = RunNodeEntity.all().filter { it.parent == null && !it.status.isTerminal() }
  // The larger eid wins: launch eid 40 against run node eid 52 picks the run node; an empty list
  // gives null.
  return (launches + runNodes).maxByOrNull { it.eid }
}
