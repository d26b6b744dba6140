package fleet.frontend.run.impl.view

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.requestEntity
import fleet.common.run.api.test.TestNodeEntity
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.ToolPosition
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.ViewNavigationPolicy
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.viewType
import fleet.frontend.run.api.RunNodeDataKey
import fleet.frontend.run.impl.RunTabEntity
import fleet.frontend.run.impl.test.view.SelectedTestNodesDataKey
import fleet.frontend.run.impl.test.view.testTreeActions
import fleet.frontend.ui.db.durableState
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.queryMany
import fleet.navigation.common.api.ViewTypeId
import kotlinx.serialization.Serializable
import noria.model.LastAppearedDataKey

/** Where a run tab is: the [RunTabEntity] it shows. */
@Serializable
data class RunTabLocation(val tab: EID)

/** The view of a run tab: the test trees and the output of its newest run. */
val runTabViewTypeId: ViewTypeId<RunTabLocation> = ViewTypeId("run-tab")

/** The run tab in focus. */
internal val RunTabDataKey: LastAppearedDataKey<RunTabEntity> = LastAppearedDataKey("run/run-tab")

/** The tests picked in the tab's trees (the selection [runNodeView] keeps on the root run node). */
internal fun RunTabEntity.selectedTestNodes(): List<TestNodeEntity> =
  durableState(runNodeIdentity.latestRoot, "currentOutput") { emptyList<TestNodeEntity>() }.read().filter { it.exists() }

/** Registers the run tab view and the actions of its test trees. */
fun ContributionScope.runTabView(pluginScope: PluginScope) {
  viewType(runTabViewTypeId, RunTabLocation.serializer()) {
    displayName = "Run"
    icon = IconKeys.run
    defaultPosition = ToolPosition.BottomPanel
    navigationPolicy = ViewNavigationPolicy.NAVIGATE_IT_EXISTING_TAB_IN_ANY_TAB_GROUPS
    Open { location ->
      val tab = entity(location.tab) as? RunTabEntity ?: return@Open null
      View(tab) {
        header { tooltipText = tab.runNodeIdentity.latestRoot.title }
        actionContext {
          put(RunTabDataKey, tab)
          // what Stop and Rerun act on
          put(RunNodeDataKey, tab.runNodeIdentity.latestRoot)
          put(SelectedTestNodesDataKey, tab.selectedTestNodes())
        }
        // the bottom panel is wide: the trees stand beside the output
        Renderer { runNodeView(tab, isInVerticalPanel = false) }
      }
    }
  }
  testTreeActions(pluginScope)
}

/** Shows the run tab of each new run whose request asks for it ([fleet.common.run.api.RunTaskRequestEntity.activateRunTab]). */
internal suspend fun showActivatedRunTabs() {
  queryMany { RunTabEntity.all().map { it to it.runNodeIdentity.latestRoot } }.launchOnEach { (tab, root) ->
    if (root.requestEntity()?.activateRunTab == true) {
      navigate(runTabViewTypeId, RunTabLocation(tab.eid), ShowOpts(window = lastFocusedWindow()))
    }
  }
}
