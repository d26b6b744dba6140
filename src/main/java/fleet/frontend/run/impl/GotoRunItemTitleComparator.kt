/*
 * Sorts goto run items by title; elements of other types fail the cast.
 */
package fleet.frontend.run.impl

class GotoRunItemTitleComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int = compareValues(
    (a as GotoRunItem).title,
    (b as GotoRunItem).title,
  )
}
