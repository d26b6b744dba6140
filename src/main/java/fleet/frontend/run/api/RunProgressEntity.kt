package fleet.frontend.run.api

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.GlobalProgressProvider
import kotlinx.serialization.builtins.serializer

/** The progress shown while a run starts; [canceled] once the user cancels it. */
data class RunProgressEntity(override val eid: EID) : Entity {
  val canceled: Boolean by canceledAttr

  companion object : EntityType<RunProgressEntity>(RunProgressEntity::class, ::RunProgressEntity, GlobalProgressProvider) {
    val canceledAttr = requiredValue("canceled", Boolean.serializer())
  }
}
