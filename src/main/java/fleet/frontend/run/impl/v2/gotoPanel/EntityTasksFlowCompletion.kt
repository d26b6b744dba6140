package fleet.frontend.run.impl.v2.gotoPanel

import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// Drops the tasks of the run.json once the job that collects them completes.
internal class EntityTasksFlowCompletion(
  private val state: MutableStateFlow<Map<RunJsonConfigurationsEntity, RunTasksResult<RunJsonConfigurationsEntity>>>,
  private val entity: RunJsonConfigurationsEntity,
) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) {
    state.update { it - entity }
  }
}
