/*
 * Orders provided run config groups by group name in natural order; any other element type throws
 * on the cast.
 */
package fleet.frontend.run.impl

import fleet.common.run.impl.ProvidedRunConfigGroupEntity

class ProvidedGroupNameComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int = compareValues(
    (a as ProvidedRunConfigGroupEntity).groupName,
    (b as ProvidedRunConfigGroupEntity).groupName,
  )
}
