package fleet.frontend.run.impl.test.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.isTerminal
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestingState
import fleet.common.run.impl.test.RerunTestNodeContextEntity
import fleet.common.run.impl.test.producedBy
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.modifiers.clickable
import fleet.compose.theme.components.modifiers.tooltip
import fleet.frontend.run.impl.RunTabEntity
import fleet.frontend.ui.db.durableState
import fleet.kernel.SharedChangeScope
import noria.NoriaContext
import noria.StateCell
import noria.model.Propagate
import noria.scope
import noria.set
import noria.ui.components.list.InnerList
import noria.ui.components.list.ListItem
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.defaultListState
import noria.ui.components.list.listModel

private fun testIcon(name: String) = ThemeKey(name, name)

/** The states the test tree can be filtered by, in toolbar order. */
internal val FilterableTestingStates: Map<TestingState, TestingStateFilterOption> = linkedMapOf(
  TestingState.Failed to TestingStateFilterOption("failed tests", testIcon("testFailed"), testIcon("testFailedZero")),
  TestingState.Passed to TestingStateFilterOption("passed tests", testIcon("testPassed"), testIcon("testPassedZero")),
  TestingState.Ignored to TestingStateFilterOption("ignored tests", testIcon("testIgnored"), testIcon("testIgnoredZero")),
)

/**
 * The runs a stop of [testNode] stops: the run reporting it while the test runs, and the reruns of
 * it; only those not over yet.
 */
internal fun findRunNodeEntitiesToStop(testNode: TestNodeEntity): List<RunNodeEntity> =
  (listOfNotNull(testNode.producedBy.takeIf { !testNode.status.terminal }) +
   entities(RerunTestNodeContextEntity.originalTestNodeEntitiesAttr, testNode).mapNotNull { it.runTaskRequestEntity.runNodeEntity })
    .filter { !isTerminal(it.status) }

/** Asks the back end to stop this run: its status becomes aborted. */
context(scope: SharedChangeScope)
internal fun RunNodeEntity.sharedStopTestNode() {
  with(scope) {
    if (exists() && !isTerminal(status)) this@sharedStopTestNode[RunNodeEntity.statusAttr] = RunNodeStatus.Aborted
  }
}

private fun TestNodeEntity.children(): List<TestNodeEntity> = entities(TestNodeEntity.parentAttr, this).sortedBy { it.eid }

/** The test and the tests below it, depth first, each with its depth. */
private fun TestNodeEntity.withDescendants(depth: Int = 0): List<Pair<TestNodeEntity, Int>> =
  listOf(this to depth) + children().flatMap { it.withDescendants(depth + 1) }

/**
 * The test trees of a run tab: a toolbar of state filters with their counts, then the tests; opening
 * tests makes them the [selection], whose output the tab shows. [bottomFade] only paints.
 */
@Composable
internal fun NoriaContext.renderTestTrees(
  tab: RunTabEntity,
  selection: StateCell<List<TestNodeEntity>>,
  trees: List<TestNodeEntity>,
  bottomFade: Boolean,
) {
  val filters = durableState(tab, "test-filters") { TestFiltersState() }
  val tests = trees.flatMap { it.withDescendants() }
  Column {
    Row {
      FilterableTestingStates.forEach { (state, option) ->
        // suites are not counted: only the tests in them
        val count = tests.count { (test, _) -> test.status == state && test.children().isEmpty() }
        Icon(option.icon(count),
             Modifier.clickable { filters.update { it.toggle(state) } }.tooltip("${filters.read().tooltip(state)} ($count)"))
      }
    }
    // A suite stays while a test below it is shown.
    val shown = tests.filter { (test, _) ->
      test.withDescendants().any { (t, _) -> filters.read().isVisible(t.status) }
    }
    val listState = scope(tab) { defaultListState() }
    val items = shown.map { (test, depth) ->
      ListItem(key = test, value = test, text = "  ".repeat(depth) + "${test.name} [${test.status.name.lowercase()}]") {}
    }
    InnerList(listModel(items, listState, ListViewOptions()) { opened ->
      selection.set(opened)
      Propagate.STOP
    })
    if (tab.testContextMenuShown().read()) Menu(testContextMenu(tab))
  }
}
