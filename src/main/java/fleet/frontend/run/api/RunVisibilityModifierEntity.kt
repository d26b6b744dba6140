/*
 * Database entity pairing a task type with its RunVisibilityModifier, so the visibility hooks for
 * a task can be found through its type.
 */
package fleet.frontend.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

import fleet.protocol.run.TaskType

data class RunVisibilityModifierEntity(override val eid: Int) : Entity {

  companion object : EntityType<RunVisibilityModifierEntity>(RunVisibilityModifierEntity::class, ::RunVisibilityModifierEntity) {
    /**
     * UNIQUE indexing allows at most one such entity per task type.
     */
    val taskTypeAttr: Required<TaskType> = requiredValue("taskType", TaskType.serializer(), Indexing.UNIQUE)
    /**
     * Declared without a serializer, unlike taskType, so the modifier object is kept as is.
     */
    val modifierAttr: Required<RunVisibilityModifier> = requiredTransient("modifier")
  }

  val taskType: TaskType by taskTypeAttr
  val modifier: RunVisibilityModifier by modifierAttr
}
