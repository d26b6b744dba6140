/*
 * Stores one entity's latest task result in the shared map. update retries when the map changes
 * concurrently, so parallel entity collectors don't overwrite each other's entries.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import com.jetbrains.rhizomedb.Entity

import fleet.frontend.run.api.v2.internal.RunTasksResult

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal suspend fun collectProjectTaskResult(
  state: MutableStateFlow<Map<Entity, RunTasksResult<*>>>,
  entity: Entity,
  res: RunTasksResult<*>,
) {
  state.update { it + (entity to res) }
}
