package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.entity
import fleet.frontend.run.api.v2.TaskTypeEntity

// Matches provided tasks whose task type has no registered entity
internal object TaskTypeMissingFilter: (ProvidedRunTaskEntity) -> Boolean {
  override fun invoke(e: ProvidedRunTaskEntity): Boolean {
    // A null taskTypeId also counts as missing, so such tasks pass the filter.
    val taskType = e.taskTypeId?.let { entity(TaskTypeEntity.idAttr, it) }
    return taskType == null
  }
}
