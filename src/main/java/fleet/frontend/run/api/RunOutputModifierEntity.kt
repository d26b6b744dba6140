package fleet.frontend.run.api

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

import fleet.protocol.run.TaskType

/** How the run tab shows the output of one task type. */
@Deprecated("Legacy run api.")
interface RunOutputModifier {
  val softWrapEnabled: Boolean
  val isHorizontallyScrollable: Boolean
}

data class RunOutputModifierEntity(override val eid: EID) : Entity {
  val taskType: TaskType by taskTypeAttr
  val modifier: RunOutputModifier by modifierAttr

  companion object : EntityType<RunOutputModifierEntity>(RunOutputModifierEntity::class, ::RunOutputModifierEntity) {
    /** At most one output modifier per task type. */
    val taskTypeAttr = requiredValue("taskType", TaskType.serializer(), Indexing.UNIQUE)
    val modifierAttr = requiredTransient<RunOutputModifier>("modifier")
  }
}
