/*
 * Sorts action entries by title; elements of any other type fail the cast.
 */
package fleet.frontend.run.impl

class ActionEntryTitleComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int = compareValues(
    (a as GotoRunItem.ActionEntry).title,
    (b as GotoRunItem.ActionEntry).title,
  )
}
