/*
 * Completion callback that drops one entity's entry from the shared task map, retrying
 * compare-and-set until no concurrent write intervenes; any throwable, or null, is ignored.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import com.jetbrains.rhizomedb.Entity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import kotlinx.coroutines.flow.MutableStateFlow

private class RemoveEntityOnCompletion(private val state: MutableStateFlow<Map<Entity, RunTasksResult<*>>>, private val entity: Entity) : Function1<Throwable?, Unit> {
  override fun invoke(throwable: Throwable?) {
    while (true) {
      val oldValue = state.value
      val newValue = oldValue - entity
      if (state.compareAndSet(oldValue, newValue)) {
        break
      }
    }
  }

}
