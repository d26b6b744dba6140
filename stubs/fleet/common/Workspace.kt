// Stand-in for the host's workspace session (fleet.common): the open workspace and its user, storage
// keys, usage events, the progress mixin, and the boot of a session on a workspace folder.
package fleet.common

import com.jetbrains.rhizomedb.*
import fleet.api.BackendProgress
import fleet.api.HostId
import fleet.api.UserId
import fleet.common.settings.loadSettings
import fleet.common.user.UserEntity
import fleet.util.UID
import fleet.util.logging.KLoggers
import kotlinx.serialization.builtins.serializer
import java.nio.file.Path
import java.util.UUID

const val workspaceDbStorageKey = "workspace"

/** Entities that show progress in the host's progress list. */
object GlobalProgressProvider : Mixin<Entity>(Entity::class) {
  val progressesAttr = requiredTransient<List<BackendProgress>>("progresses")
}

data class WorkspaceEntity(override val eid: EID) : Entity {
  val workspaceHostId: HostId by workspaceHostIdAttr
  val owner: UserEntity by ownerAttr

  companion object : EntityType<WorkspaceEntity>(WorkspaceEntity::class, ::WorkspaceEntity) {
    val workspaceIdAttr = requiredValue("workspaceId", String.serializer(), Indexing.UNIQUE)
    val workspaceHostIdAttr = requiredValue("workspaceHostId", HostId.serializer())
    val ownerAttr = requiredRef<UserEntity>("owner")
  }
}

fun currentWorkspace(): WorkspaceEntity? = WorkspaceEntity.singleOrNull()

fun WorkspaceEntity.getWorkspaceId(): String = this[WorkspaceEntity.workspaceIdAttr]

private val usage = KLoggers.logger("usage")

/** Usage events are not sent here; they are logged at debug level. */
fun log(event: Any) = usage.debug { "event: $event" }

/**
 * Boots a session on [folder]: the current user, the workspace (on host [hostId], which the user
 * hosts) and its settings. Call it after the store is reset and before plug-ins load.
 */
fun bootWorkspace(folder: Path, hostId: HostId): WorkspaceEntity {
  val root = folder.toAbsolutePath().normalize()
  val workspace = changeStore {
    val user = new(UserEntity) { set(UserEntity.userIdAttr, UserId(UID.random().id)) }
    new(WorkspaceEntity) {
      set(WorkspaceEntity.workspaceIdAttr, UUID.nameUUIDFromBytes(root.toString().toByteArray()).toString())
      set(WorkspaceEntity.workspaceHostIdAttr, hostId)
      set(WorkspaceEntity.ownerAttr, user)
    }
  }
  loadSettings(root, hostId)
  return workspace
}
