/*
 * Renders a run search result as a selectable list and acts on the rows the user activates.
 * resultContent gets its rows from buildItemList and wraps them in a list model whose state is
 * kept per query. On activation, V1 items run at once, succeeded tasks are launched, action
 * entries run after their beforePerform hook, and Show More expands its group. buildItemList keeps
 * the names of expanded groups in a remembered cell, so a Show More click changes that set and the
 * next build emits the whole group.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.frontend.run.api.RunOrigin
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.launchState
import fleet.frontend.run.impl.Runnable
import fleet.frontend.run.impl.runV1
import fleet.frontend.ui.gotoPanel.GotoProvider
import fleet.frontend.ui.gotoPanel.GotoProviderSearchOption
import fleet.frontend.ui.gotoPanel.getGotoPanelListViewOptions
import fleet.frontend.ui.layout.closeDialogAction
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.launch
import noria.OptOutFromScopes
import noria.StateCell
import noria.scope
import noria.model.Propagate
import noria.model.performAction
import noria.ui.components.FocusTargetScope
import noria.ui.components.list.ListActions
import noria.ui.components.list.ListModel
import noria.ui.components.list.InnerList
import noria.ui.components.list.defaultListState
import noria.ui.components.list.listModel
import noria.ui.core.boundary
import noria.ui.withModifier
import fleet.compose.theme.components.UiText
import fleet.frontend.run.impl.DefaultGotoRunItemHeightKey
import fleet.frontend.run.impl.GotoRunItemSeparatorHeightKey
import fleet.frontend.ui.gotoPanel.GotoListSeparator
import fleet.frontend.ui.gotoPanel.gotoPanelListCell
import noria.remember
import noria.ui.components.list.ListItem

/**
 * Subclasses provide the search itself; pluginScope is the coroutine scope in which activated
 * tasks and action entries are launched.
 */
abstract class AbstractGotoRunProvider(val pluginScope: PluginScope): GotoProvider<GotoRunResultV2> {

  @OptOutFromScopes
  @Composable
  override fun FocusTargetScope.resultContent(
    result: GotoRunResultV2,
    options: Map<GotoProviderSearchOption, StateCell<Boolean>>,
    onRenderLastItem: (ListModel<*>, ListActions<*>) -> Unit
  ) {
    boundary {
        withModifier(Modifier.padding(bottom = 8.dp)) {
          // the list state is keyed by the query, so it is reset when the query changes
          val listState = scope(result.matcher.query) {
            defaultListState()
          }
          val taskList = buildItemList(result)
          val runListModel = listModel(
            taskList,
            listState,
            getGotoPanelListViewOptions()
          ) { items ->
              items.forEach { item ->
                when (item) {
                  is V1TaskItem -> {
                    // V1 items are run directly and the dialog is closed right after, without a
                    // coroutine.
                    runV1(item.item as Runnable)
                    actionContext.performAction(closeDialogAction)
                  }
                  is GotoRunListItem.Task -> {
                    // Only a task whose state is Succeed can be launched; a task in any other
                    // state is ignored and the dialog stays open.
                    when(item.state.noExplicitModifiersValue){
                      is RunTaskState.Succeed -> {
                        pluginScope.launch {
                          // The state is read again and cast here because the smart cast from the
                          // when does not carry over to this property read.
                          launchState(item.state.noExplicitModifiersValue as RunTaskState.Succeed, item.statesRef, origin = RunOrigin.GOTO_RUN)
                        }
                        actionContext.performAction(closeDialogAction)
                      }
                      else -> {}
                    }
                  }
                  is GotoRunListItem.ActionEntry -> {
                    // beforePerform, closing the dialog and performing the action run in one
                    // coroutine, so the hook always finishes before the action starts.
                    pluginScope.launch {
                      item.beforePerform()
                      actionContext.performAction(closeDialogAction)
                      actionContext.performAction(item.action)
                    }
                  }
                  is GotoRunListItem.ShowMore -> {
                    item.onClick()
                  }
                  GotoRunListItem.Header,
                  is GotoRunListItem.Separator -> {
                    // nothing to do
                  }
                }
              }
              // Stops the activation here once every selected item has been handled.
              Propagate.STOP
            }
          InnerList(runListModel, showIndices = true)
      }
    }
  }

  override val reactive: Boolean = true
}

/**
 * The rows of [result]: its groups that have items, parted by separators, a named group under a
 * header with its name; a group with more items than its collapse limit shows that many and
 * "Show More" until it is clicked.
 */
internal fun buildItemList(result: GotoRunResultV2): List<ListItem<GotoRunListItem>> {
  // Holds the names of groups whose Show More was clicked; because it is keyed by name, groups
  // sharing a name expand together.
  val expanded = remember { StateCell(emptySet<String>()) }
  val rows = mutableListOf<ListItem<GotoRunListItem>>()
  // Indices count only non-empty groups, so the first shown group gets no separator and the header
  // keys follow the shown order.
  result.groups.filter { it.items.isNotEmpty() }.forEachIndexed { index, group ->
    if (index > 0) {
      // A fresh Any() as key keeps every separator distinct from the others.
      rows += ListItem<GotoRunListItem>(Any(), GotoRunListItem.Separator, GotoRunItemSeparatorHeightKey, false, null) { GotoListSeparator() }
    }
    if (group.name.isNotEmpty()) {
      rows += ListItem<GotoRunListItem>("header/$index", GotoRunListItem.Header, DefaultGotoRunItemHeightKey, false, group.name) { UiText(group.name) }
    }
    // Example: collapseLimit 3 with 5 items, not yet expanded, gives limit 3, so 3 rows plus Show
    // More; with 3 items, or once expanded, limit is null and every item shows.
    val limit = group.collapseLimit?.takeIf { group.items.size > it && group.name !in expanded.read() }
    for (item in if (limit != null) group.items.take(limit) else group.items) {
      // Items of any other type are skipped by the continue and get no row.
      rows += when (item) {
        is GotoRunListItem.Task -> item.listItem(result.matcher)
        is GotoRunListItem.ActionEntry -> item.listItem(result.matcher)
        is V1TaskItem -> ListItem<GotoRunListItem>(item, item, DefaultGotoRunItemHeightKey, true, item.item.title) { opts ->
          gotoPanelListCell(opts) { UiText(item.item.title) }
        }
        else -> continue
      }
    }
    if (limit != null) {
      // The click adds the group name to expanded, so the next build finds it there and drops the
      // limit.
      val showMore = GotoRunListItem.ShowMore { expanded.update { it + group.name } }
      // The ShowMore instance serves as both key and value, and a new one is created on each
      // build.
      rows += ListItem<GotoRunListItem>(showMore, showMore, DefaultGotoRunItemHeightKey, true, "Show More") { UiText("Show More") }
    }
  }
  return rows
}
