package fleet.frontend.run.impl.v2.gotoPanel

import com.jetbrains.rhizomedb.Entity

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

import fleet.frontend.run.api.v2.internal.RunTasksResult

// Drops the entity's results once the job watching it completes.
internal fun removeEntityOnCompletion(
  state: MutableStateFlow<Map<Entity, RunTasksResult<*>>>,
  entity: Entity,
): (Throwable?) -> Unit = {
  state.update { it - entity }
}
