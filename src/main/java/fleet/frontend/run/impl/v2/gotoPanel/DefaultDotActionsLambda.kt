/*
 * Carries out "Edit a Copy…" for a run task by working out the configuration to add and putting it
 * into a run.json. With exactly one possible root, the addition runs as a saga in the plugin
 * scope. Otherwise the goto panel opens with the add-to-run.json provider.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.ui.gotoPanel.performGotoPanelAction
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import kotlin.jvm.internal.Lambda
import noria.model.PerformScope

@OptIn(ExperimentalFleetRunApi::class)
internal class DefaultDotActionsLambda(
  private val taskState: RunTaskState,
  private val statesRef: RunTasksResult<*>,
  private val pluginScope: PluginScope,
) : Lambda<Unit>(1), (PerformScope) -> Unit {
  override fun invoke(gotoPanelActionsContext: PerformScope) {
    // A null result means there is nothing to add, so the action then does nothing.
    val configToAdd = getConfigToAdd(taskOrInvocationId = taskState.id, statesRef = statesRef)
    if (configToAdd != null) {
      val roots = possibleRunJsonRoots()
      // Without exactly one run.json root the user picks the target in the goto panel
      if (roots.size != 1) {
        performGotoPanelAction(
          goToProviderIds = listOf(addConfigToRunJsonGoToProviderId),
          pluginScope = pluginScope,
          context = gotoPanelActionsContext.__internalActionContext,
          goToProvider = AddConfigToRunJsonPanelAction(configToAdd)
        )
      }
      else {
        // The single root and the configuration go straight to the saga, and no panel is shown.
        pluginScope.saga(body = AddConfigToRunJsonSaga(roots, configToAdd))
      }
    }
  }
}

/** "Edit a Copy…": adds the configuration of [taskState] (and of its dependencies) to a run.json. */
internal fun PerformScope.editRunConfigCopy(taskState: RunTaskState, statesRef: RunTasksResult<*>, pluginScope: PluginScope) =
  DefaultDotActionsLambda(taskState, statesRef, pluginScope)(this)
