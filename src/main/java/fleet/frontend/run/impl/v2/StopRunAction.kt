package fleet.frontend.run.impl.v2

import com.jetbrains.rhizomedb.takeIfExists
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.api.v2.internal.LauncherApi
import fleet.common.topology.all
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.runNodeDataKey
import fleet.frontend.run.api.v2.LaunchEntityDataKey
import noria.model.ActionBuilder
import noria.model.Presenter

object StopRunAction : (ActionBuilder) -> Presenter {
  override operator fun invoke(action: ActionBuilder): Presenter {
    action.allowSupervisor()
    action.setDefaultIcon(icon = IconKeys.Stop)
    // Both inputs are optional, so the action still works with no selected node or launch.
    val contextNodeRequirement = action.optional(runNodeDataKey)
    val launchEntityRequirement = action.optional(LaunchEntityDataKey)
    return action.dynamic {
      val launchEntity = getValue(launchEntityRequirement)?.takeIfExists()
      // Null when there are zero or several launchers.
      val launcherApi = all(LauncherApi).singleOrNull()?.api
      val contextNodeEntity = getValue(contextNodeRequirement)?.takeIfExists()
      when {
        // A launch entity is used only with a launcher API; otherwise the context node or the most
        // recent config is tried.
        launchEntity != null && launcherApi != null -> {
          stopImpl(launcherApi, launchEntity)
        }
        contextNodeEntity != null -> {
          stopImpl(contextNodeEntity)
        }
        else -> {
          // Does nothing when no config is active, or when the active launch has no launcher API.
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
