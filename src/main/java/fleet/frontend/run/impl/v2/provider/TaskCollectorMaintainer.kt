/*
 * Finds provided run tasks whose task type has no registered entity and hands each to
 * MaintainedTaskEmitter as a triple.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.map

internal object TaskCollectorMaintainer {
  suspend fun maintainCollectors() {
    ProvidedRunTaskEntity.each()
      .filter(TaskTypeMissingFilter)
      .map(ProvidedRunTaskToTriple)
      .collect { MaintainedTaskEmitter.emit(this, it) }
  }
}
