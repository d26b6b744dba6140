// Stand-in for the host's workspace model (fleet.common.fs): the workspace roots (folders opened
// in the workspace), the project roots found in them and the configurators that set them up.
package fleet.common.fs

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.common.document.DocumentEntity
import fleet.common.document.locationFileAddress
import fleet.common.topology.Filesystem
import fleet.common.topology.Service
import fleet.common.topology.ServiceEntity
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.queryMany
import fleet.rpc.RemoteApiDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

@Serializable
data class ConfiguratorId(val id: String) {
  override fun toString(): String = id
}

/** A folder opened in the workspace. */
data class SharedWorkspaceRootEntity(override val eid: EID) : Entity {
  val dirAddress: FileAddress by dirAddressAttr
  val presentableName: String by presentableNameAttr
  val path: ProtocolPath get() = dirAddress.path

  companion object : EntityType<SharedWorkspaceRootEntity>(SharedWorkspaceRootEntity::class, ::SharedWorkspaceRootEntity) {
    val dirAddressAttr = requiredValue("dirAddress", FileAddress.serializer(), Indexing.INDEXED)
    val presentableNameAttr = requiredValue("presentableName", String.serializer())
  }
}

/** A project found in a workspace root; its tasks are served only while it is active. */
data class SharedProjectRootEntity(override val eid: EID) : Entity {
  val id: ProjectRootId by idAttr
  val fileAddress: FileAddress by fileAddressAttr
  val configurators: Set<ConfiguratorId> by configuratorsAttr

  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class, ::SharedProjectRootEntity) {
    val idAttr = requiredValue("id", ProjectRootId.serializer(), Indexing.UNIQUE)
    val fileAddressAttr = requiredValue("fileAddress", FileAddress.serializer(), Indexing.INDEXED)
    val configuratorsAttr = manyValues("configurators", ConfiguratorId.serializer())
    val activeAttr = requiredValue("active", Boolean.serializer())
    val singleFileAttr = requiredValue("singleFile", Boolean.serializer())
  }
}

val SharedProjectRootEntity.isActive: Boolean get() = this[SharedProjectRootEntity.activeAttr]

/** A project root opened on one file rather than a folder. */
val SharedProjectRootEntity.isSingleFile: Boolean get() = this[SharedProjectRootEntity.singleFileAttr]

fun ChangeScope.activateProjectRoot(root: SharedProjectRootEntity) {
  root[SharedProjectRootEntity.activeAttr] = true
}

/** How far the back end has got with a project root. */
data class SharedProjectRootStatusEntity(override val eid: EID) : Entity {
  val status: BackendProgress by statusAttr

  companion object : EntityType<SharedProjectRootStatusEntity>(SharedProjectRootStatusEntity::class, ::SharedProjectRootStatusEntity) {
    val rootAttr = requiredRef<SharedProjectRootEntity>("root", RefFlags.CASCADE_DELETE_BY)
    val statusAttr = requiredValue("status", BackendProgress.serializer())
  }
}

/** A configurator (a build tool support) and the plug-in that brings it. */
data class SharedConfiguratorEntity(override val eid: EID) : Entity {
  val pluginName: String? by pluginNameAttr

  companion object : EntityType<SharedConfiguratorEntity>(SharedConfiguratorEntity::class, ::SharedConfiguratorEntity) {
    val configuratorIdAttr = requiredValue("configuratorId", ConfiguratorId.serializer(), Indexing.UNIQUE)
    val pluginNameAttr = optionalValue("pluginName", String.serializer())
  }
}

/** The project roots at [address] or above it, nearest first; with [configuratorIds], those set up by one of them. */
fun findProjectRoots(address: FileAddress, vararg configuratorIds: ConfiguratorId): List<SharedProjectRootEntity> =
  address.selfAndParents.flatMap { SharedProjectRootEntity.fileAddressAttr.entities(it) }
    .filter { root -> configuratorIds.isEmpty() || configuratorIds.any { it in root.configurators } }.toList()

/** The workspace root that holds [address]. */
fun findWorkspaceRootEntity(address: FileAddress): SharedWorkspaceRootEntity? =
  address.selfAndParents.firstNotNullOfOrNull { SharedWorkspaceRootEntity.dirAddressAttr.entity(it) }

fun DocumentEntity.findWorkspaceRootEntity(): SharedWorkspaceRootEntity? = locationFileAddress?.let(::findWorkspaceRootEntity)

/** [path] with a leading `~` replaced by the home of the user of [fs]; it must then be absolute. */
fun expandUserHome(fs: Filesystem, path: String): Result<FileAddress> = runCatching {
  val home = fs.userHome
  val expanded = if (home != null && (path == "~" || path.startsWith("~/") || path.startsWith("~\\"))) home.path.value + path.drop(1) else path
  FileAddress(fs.hostId, requireNotNull(ProtocolPath.ofOrNull(expanded, fs.os)) { "Not an absolute path: $path" })
}

/** Runs [body] for each project root and each service of [descriptor] that serves it, while both are there. */
suspend fun <A : Any> launchOnEachProjectService(
  descriptor: RemoteApiDescriptor<A>,
  body: suspend CoroutineScope.(SharedProjectRootEntity, Service<A>) -> Unit,
): Nothing = queryMany {
  SharedProjectRootEntity.all().flatMap { root ->
    ServiceEntity.apiNameAttr.entities(descriptor.apiName)
      .filter { it.provider == root || it.provider !is SharedProjectRootEntity }
      .map { root to Service<A>(it) }
  }
}.launchOnEach { (root, service) -> body(root, service) }
