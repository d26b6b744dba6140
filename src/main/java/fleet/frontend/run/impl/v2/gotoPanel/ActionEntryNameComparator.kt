/*
 * Orders action entries by their presentation names, compared with compareValues, for sorting
 * lists of them.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import java.util.Comparator

internal class ActionEntryNameComparator : Comparator<GotoRunListItem.ActionEntry> {
  override fun compare(a: GotoRunListItem.ActionEntry, b: GotoRunListItem.ActionEntry): Int = compareValues(a.presentation.name, b.presentation.name)
}
