/*
 * Renders a task row in the goto run list and attaches context actions to it through its modifier.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import androidx.compose.ui.Modifier
import fleet.frontend.ui.gotoPanel.GotoMatcher
import kotlin.jvm.internal.Lambda
import noria.NoriaContext
import noria.memo
import noria.model.buildActions
import noria.ui.components.list.ListItemOpts
import noria.ui.core.contextActions

@OptIn(ExperimentalFleetRunApi::class)
internal class ListItemLambda(
  private val item: GotoRunListItem.Task,
  private val matcher: GotoMatcher,
) : Lambda<Unit>(2), (NoriaContext, ListItemOpts) -> Unit {
  override fun invoke(context: NoriaContext, opts: ListItemOpts) {
    // The list is empty unless the row is selected, so only the selected row gets context actions.
    val actionRegistrars = context.memo(ActionRegistrarsLambda(opts, item))
    // Each registrar adds its actions for this task.
    val actions = buildActions(ListItemActionsLambda(actionRegistrars, item))
    context.TaskItem(
      opts,
      item,
      matcher,
      modifier = Modifier.contextActions(actions)
    )
  }
}
