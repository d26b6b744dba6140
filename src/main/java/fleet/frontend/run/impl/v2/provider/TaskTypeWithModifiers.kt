/*
 * Pairs a task type with its modifier entities, found through their task type id attribute and
 * keyed by kind. If two modifiers share a kind, associateBy keeps the last one.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.entities
import fleet.frontend.run.api.v2.TaskModifierEntity
import fleet.frontend.run.api.v2.TaskTypeEntity
import fleet.protocol.run.v2.TaskModifierKind

internal data object TaskTypeWithModifiers : (TaskTypeEntity) -> Pair<TaskTypeEntity, Map<TaskModifierKind, TaskModifierEntity>> {
  override fun invoke(it: TaskTypeEntity): Pair<TaskTypeEntity, Map<TaskModifierKind, TaskModifierEntity>> =
    it to TaskModifierEntity.taskTypeIdAttr
      .entities(it.id)
      .associateBy(TaskModifierEntity::kind)
}
