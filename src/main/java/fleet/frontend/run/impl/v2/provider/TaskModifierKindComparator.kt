/*
 * Orders task modifier kinds by comparing their value fields with compareValues.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.protocol.run.v2.TaskModifierKind
import kotlin.comparisons.compareValues

private class TaskModifierKindComparator : Comparator<TaskModifierKind> {
  override fun compare(a: TaskModifierKind, b: TaskModifierKind): Int =
    compareValues(a.value, b.value)
}
