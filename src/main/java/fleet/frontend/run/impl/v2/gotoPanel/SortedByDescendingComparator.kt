/*
 * Orders pairs by their Long first element, largest first: 5 before 2.
 */
package fleet.frontend.run.impl.v2.gotoPanel

internal class SortedByDescendingComparator : Comparator<Any?> {

  override fun compare(a: Any?, b: Any?): Int {
    val entry1 = a as Pair<Long, *>
    val entry2 = b as Pair<Long, *>
    return compareValues(entry2.first, entry1.first)
  }
}
