// Stand-in for the host's users (fleet.common.user): the people in a workspace session.
package fleet.common.user

import com.jetbrains.rhizomedb.*
import fleet.api.UserId

data class UserEntity(override val eid: EID) : Entity {
  val userId: UserId by userIdAttr

  companion object : EntityType<UserEntity>(UserEntity::class, ::UserEntity) {
    val userIdAttr = requiredValue("userId", UserId.serializer(), Indexing.UNIQUE)
  }
}
