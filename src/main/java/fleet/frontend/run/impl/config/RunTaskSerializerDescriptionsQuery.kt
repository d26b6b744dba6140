/*
 * Collects one TaskSerializerDescription per task type id from the database: legacy RunTaskEntity
 * tasks first, then, if the run v2 setting is on, every TaskTypeEntity with the serializers of its
 * matching TaskModifierEntity rows.
 */
package fleet.frontend.run.impl.config

import com.jetbrains.rhizomedb.entities
import fleet.frontend.run.api.RunTaskEntity
import fleet.frontend.run.api.v2.TaskModifierEntity
import fleet.frontend.run.api.v2.TaskTypeEntity
import fleet.frontend.run.impl.v2.gotoPanel.runV2EnabledKey
import fleet.frontend.settings.queryFrontendSettings

internal object RunTaskSerializerDescriptionsQuery : () -> List<TaskSerializerDescription> {
  override fun invoke(): List<TaskSerializerDescription> {
    // Keyed by type id so a later put replaces an earlier one; a v2 type sharing an id with a
    // legacy task wins, while keeping the position of the first insertion in the returned list.
    return buildMap {
      for (runTaskEntity in RunTaskEntity.all()) {
        val typeId = runTaskEntity.taskType.id
        put(typeId, TaskSerializerDescription(
          id = typeId,
          serializer = runTaskEntity.runTaskData.value.schema.value.serializer,
          modifierSerializers = emptyList(),
          fromV2 = false))
      }
      if (queryFrontendSettings(runV2EnabledKey)) {
        for (taskTypeEntity: TaskTypeEntity in TaskTypeEntity.all()) {
          val typeId = taskTypeEntity.id.id
          put(typeId, TaskSerializerDescription(
            id = typeId,
            serializer = taskTypeEntity.serializer,
            modifierSerializers = entities(TaskModifierEntity.taskTypeIdAttr, taskTypeEntity.id).map { it.serializer },
            fromV2 = true))
        }
      }
    }.values.toList()
  }
}
