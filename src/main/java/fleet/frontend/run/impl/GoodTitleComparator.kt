/*
 * Sorts Good goto run items by title; other element types fail the cast.
 */
package fleet.frontend.run.impl

class GoodTitleComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int = compareValues(
    (a as GotoRunItem.Good).title,
    (b as GotoRunItem.Good).title,
  )
}
