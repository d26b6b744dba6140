/*
 * Tells whether any provided run task entity has this type's id as its task type id.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.entities
import fleet.frontend.run.api.v2.TaskTypeEntity

internal data object TaskTypeHasRunTasks : (TaskTypeEntity) -> Boolean {
  override fun invoke(it: TaskTypeEntity): Boolean =
    ProvidedRunTaskEntity.taskTypeIdAttr
      .entities(it.id)
      .isNotEmpty()
}
