/*
 * Draws a goto run list row for an action entry and highlights its matches using the captured
 * matcher.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.frontend.ui.gotoPanel.GotoMatcher
import kotlin.jvm.internal.Lambda
import noria.NoriaContext
import noria.ui.components.list.ListItemOpts

internal class ActionEntryListItemLambda(
  private val item: GotoRunListItem.ActionEntry,
  private val matcher: GotoMatcher,
) : Lambda<Unit>(2), (NoriaContext, ListItemOpts) -> Unit {
  override fun invoke(context: NoriaContext, opts: ListItemOpts) {
    // The list's options, such as selection, are passed straight through to the row.
    context.ActionItem(opts, item, matcher)
  }
}
