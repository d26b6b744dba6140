package fleet.frontend.run.impl.ssh

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityId
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import kotlinx.serialization.builtins.serializer

/** Marks the ssh auth sock path to which the local ssh keys were added */
internal data class SshAgentLocalKeysAddedEntity(override val eid: EntityId) : Entity {
  val sshAuthSock: String by SshAuthSockAttr

  companion object : EntityType<SshAgentLocalKeysAddedEntity>(SshAgentLocalKeysAddedEntity::class, ::SshAgentLocalKeysAddedEntity) {
    /**
     * Required, so every entity has a socket path; indexed, so entities can be looked up by that
     * path.
     */
    val SshAuthSockAttr =
      requiredValue("sshAuthSock", String.serializer(), Indexing.INDEXED)
  }
}
