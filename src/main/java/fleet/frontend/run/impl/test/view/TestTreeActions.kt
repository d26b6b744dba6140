package fleet.frontend.run.impl.test.view

import fleet.common.run.api.requestEntity
import fleet.compose.theme.components.MenuItem
import fleet.frontend.actions.actions
import fleet.frontend.run.impl.RunTabEntity
import fleet.frontend.run.impl.test.rerun.rerunFailedTestsAction
import fleet.frontend.run.impl.view.RunTabDataKey
import fleet.frontend.ui.db.durableState
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.StateCell
import noria.model.buildAction

/** Whether the context menu of the tab's selected tests is open. */
internal fun RunTabEntity.testContextMenuShown(): StateCell<Boolean> = durableState(this, "test-context-menu") { false }

/** The items of the context menu of the tab's tests: those contributed for its task type; each closes the menu. */
internal fun NoriaContext.testContextMenu(tab: RunTabEntity): List<MenuItem> =
  tab.runNodeIdentity.latestRoot.requestEntity()?.runTask?.type?.let { extraContextActions(it) }.orEmpty().map { item ->
    MenuItem(item.text, item.enabled) {
      tab.testContextMenuShown().update { false }
      item.onClick()
    }
  }

/** The actions of a run tab's test trees. */
internal fun ContributionScope.testTreeActions(pluginScope: PluginScope) {
  actions(
    buildAction(TestTreeActionIds.Open.id, "Open Context Menu") {
      val tab = required(RunTabDataKey)
      val selected = required(SelectedTestNodesDataKey)
      dynamic {
        if (getValue(selected).isNotEmpty()) callback { getValue(tab).testContextMenuShown().update { true } }
      }
    },
    stopSelectedTestNodesAction(pluginScope),
    rerunFailedTestsAction(pluginScope),
  )
}
