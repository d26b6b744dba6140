/*
 * Selects project roots from those that carry a durable storage key. Every active root is kept
 * whatever the limit, and the remaining slots go to inactive roots ordered by
 * ProjectRootComparator.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import com.jetbrains.rhizomedb.getOptional
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.isActive
import fleet.kernel.Durable

// Active roots come first; inactive ones, those with configurators first, fill the rest up to 20 roots.
internal object ProjectTasksSelector : Function0<Set<SharedProjectRootEntity>> {
  override fun invoke(): Set<SharedProjectRootEntity> {
    val (activeProjects, inactiveProjects) = SharedProjectRootEntity.all()
      .filter { it.getOptional(Durable.storageKeyAttr) != null }
      .partition { it.isActive }
    // Sorting before the partition keeps comparator order inside each group, because partition
    // preserves order.
    val (withConfigurators, withoutConfigurators) = inactiveProjects.sortedWith(ProjectRootComparator).partition {
      it.configurators.isNotEmpty()
    }
    val sortedInactiveProjectsPrioritizedByConfigurators = withConfigurators + withoutConfigurators
    // With more active roots than the limit, the negative remainder is clamped to 0, so only
    // active roots are returned and the set can exceed the limit.
    return (activeProjects + sortedInactiveProjectsPrioritizedByConfigurators.take((PROJECTS_SOFT_LIMIT -
                                                                                activeProjects.size).coerceAtLeast(0))).toSet()
  }
}
