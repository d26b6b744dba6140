// Stand-in for the host's local machine (fleet.frontend): this machine as the one host of the
// workspace, and its boot on the workspace folder the example host was given.
package fleet.frontend

import com.jetbrains.rhizomedb.changeStore
import fleet.api.*
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.common.topology.HostProvider
import fleet.util.UID
import java.nio.file.Path

val localHostId: HostId = HostId("local")

fun localHost(): Host? = Host.lookup(localHostId)

/**
 * Boots this machine as the local host (its [Host] and [Filesystem]) and opens [workspaceFolder]
 * as the workspace root, with one active project root on it.
 */
fun bootLocalHost(workspaceFolder: Path): SharedWorkspaceRootEntity = changeStore {
  val os = Os.local()
  val fs = Filesystem.lookup(localHostId) ?: new(Filesystem) {
    it[Filesystem.hostIdAttr] = localHostId
    it[Filesystem.osAttr] = os
    it[Filesystem.userNameAttr] = System.getProperty("user.name")
  }
  localHost() ?: new(Host) {
    it[Host.hostIdAttr] = localHostId
    it[Host.osAttr] = os
    it[Host.fsAttr] = fs
    it[Host.providerAttr] = HostProvider(isShared = true)
  }
  val folder = workspaceFolder.toAbsolutePath().normalize()
  val dir = FileAddress(localHostId, ProtocolPath(folder.toString()))
  new(SharedProjectRootEntity) {
    it[SharedProjectRootEntity.idAttr] = ProjectRootId(UID.random().id)
    it[SharedProjectRootEntity.fileAddressAttr] = dir
    it[SharedProjectRootEntity.configuratorsAttr] = emptySet()
    it[SharedProjectRootEntity.activeAttr] = true
    it[SharedProjectRootEntity.singleFileAttr] = false
    it[fleet.kernel.Durable.storageKeyAttr] = fleet.common.workspaceDbStorageKey // kept with the workspace
  }
  new(SharedWorkspaceRootEntity) {
    it[SharedWorkspaceRootEntity.dirAddressAttr] = dir
    it[SharedWorkspaceRootEntity.presentableNameAttr] = folder.fileName?.toString() ?: folder.toString()
  }
}
