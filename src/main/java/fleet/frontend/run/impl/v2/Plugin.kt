/*
 * Registers everything the run system contributes to the plugin in one contribution scope: the two
 * run.json entity types, a goto panel for running tasks, and a series of task providers, views and
 * background workers. The contributions are independent registrations made in order. The plugin
 * scope parameter is used only by the worker that launches intercepted tasks.
 */
package fleet.frontend.run.impl.v2

import fleet.common.log
import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.common.run.impl.v2.RunJsonTaskEntity
import fleet.frontend.actions.actions
import fleet.frontend.run.api.v2.internal.staticCliTaskProvider
import fleet.frontend.run.impl.RunConfigReports
import fleet.frontend.run.impl.v2.gotoPanel.GotoRunProvider
import fleet.frontend.run.impl.v2.gotoPanel.registerAddConfigToRunJsonGoToProvider
import fleet.frontend.run.impl.v2.provider.providedTaskCollectorsWorker
import fleet.frontend.run.impl.v2.provider.rpcTaskProvider
import fleet.frontend.run.impl.v2.provider.runActionWorkers
import fleet.frontend.run.impl.v2.provider.runJsonProvider
import fleet.frontend.run.impl.v2.provider.runTaskProviderWorkers
import fleet.frontend.run.impl.v2.view.ptyView
import fleet.frontend.run.impl.v2.view.sharedViewWorker
import fleet.frontend.ui.gotoPanel.gotoProviderFactory
import fleet.frontend.ui.gotoPanel.showGotoProviderAction
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import noria.model.ActionContext
import noria.model.FleetActionIds

fun ContributionScope.runV2(pluginScope: PluginScope) {
  register(RunJsonConfigurationsEntity)
  register(RunJsonTaskEntity)

  gotoProviderFactory(GotoRunProvider.ID, GotoRunProvider)
  // The action opens a goto panel showing only the run provider registered just above. Its onOpen
  // callback logs the window-opened report each time the panel is opened.
  actions(
    showGotoProviderAction(
      FleetActionIds.ShowGotoRunPanel.id,
      "Run & Debug…",
      listOf(GotoRunProvider.ID),
      null,
      onOpen = { _: ActionContext ->
        log(RunConfigReports.windowOpenedEvent)
      },
    ),
  )
  commandLineTask()
  sharedViewWorker()
  runJsonProvider()
  rpcTaskProvider()
  interceptedTaskProvider()
  // This contribution needs the plugin scope, so it is wrapped here in a worker named
  // launchInterceptedTasks instead of calling a registration helper.
  worker("launchInterceptedTasks") {
    launchInterceptedTasks(pluginScope)
  }
  ptyView()
  runTaskProviderWorkers()
  providedTaskCollectorsWorker()
  registerAddConfigToRunJsonGoToProvider()
  recentTasksWorker()
  runActionWorkers()
  setupCoreRunActions()
  noParallelRunDialogWorker()
  staticCliTaskProvider()
}
