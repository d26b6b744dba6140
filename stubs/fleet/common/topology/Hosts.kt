// Stand-in for the host's topology (fleet.common.topology): the hosts known to the workspace and
// their file systems, kept as entities. Only this machine is a host here.
package fleet.common.topology

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.api.exec.ExecApi
import fleet.api.exec.LocalExecApi
import fleet.kernel.rete.Query
import fleet.kernel.rete.queryNotNull
import fleet.rpc.RemoteApiDescriptor
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import java.nio.file.Path

/** Who offers a host: [isShared] when it is shared with the whole workspace. */
@Serializable
data class HostProvider(val isShared: Boolean)

/** A machine the workspace runs things on. */
data class Host(override val eid: EID) : Entity {
  val hostId: HostId by hostIdAttr
  val os: Os by osAttr
  val fs: Filesystem by fsAttr
  val provider: HostProvider by providerAttr
  val exec: ExecApi get() = LocalExecApi
  val download: DownloadApi get() = DownloadApi
  val archive: ArchiveApi get() = ArchiveApi

  companion object : EntityType<Host>(Host::class, ::Host) {
    val hostIdAttr = requiredValue("hostId", HostId.serializer(), Indexing.UNIQUE)
    val osAttr = requiredValue("os", Os.serializer())
    val fsAttr = requiredRef<Filesystem>("fs", RefFlags.CASCADE_DELETE)
    val providerAttr = requiredValue("provider", HostProvider.serializer())

    fun lookup(hostId: HostId): Host? = entity(hostIdAttr, hostId)

    fun query(hostId: HostId): Query<Host> = queryNotNull { lookup(hostId) }
  }
}

/** The files of a host; this machine's are read with java.nio. */
data class Filesystem(override val eid: EID) : Entity, FsApi by LocalFsApi {
  val hostId: HostId by hostIdAttr
  val os: Os by osAttr
  val userName: String by userNameAttr
  val userHome: FileAddress? get() = address(System.getProperty("user.home"))
  val tempDir: FileAddress? get() = address(System.getProperty("java.io.tmpdir"))

  private fun address(path: String?): FileAddress? =
    path?.let { FileAddress(hostId, ProtocolPath(Path.of(it).toAbsolutePath().normalize().toString())) }

  companion object : EntityType<Filesystem>(Filesystem::class, ::Filesystem) {
    val hostIdAttr = requiredValue("hostId", HostId.serializer(), Indexing.UNIQUE)
    val osAttr = requiredValue("os", Os.serializer())
    val userNameAttr = requiredValue("userName", String.serializer())

    fun lookup(hostId: HostId): Filesystem? = entity(hostIdAttr, hostId)
  }
}

/** Every service offering the API of [descriptor]. */
fun <A : Any> all(descriptor: RemoteApiDescriptor<A>): List<Service<A>> =
  entities(ServiceEntity.apiNameAttr, descriptor.apiName).map { Service(it) }

fun <E : Entity> all(type: EntityType<E>): List<E> = type.all().toList()

fun <E : Entity> each(type: EntityType<E>): Query<E> = fleet.kernel.rete.each(type)

/** [path] on the host of [fs]: `~` is its user's home, a relative path is under [base]. */
fun parseToFileAddress(fs: Filesystem, path: String, base: FileAddress): Result<FileAddress> = runCatching {
  val home = fs.userHome
  when {
    (path == "~" || path.startsWith("~/") || path.startsWith("~\\")) && home != null -> home.resolveChild(path.drop(1))
    Path.of(path).isAbsolute -> FileAddress(fs.hostId, ProtocolPath(Path.of(path).normalize().toString()))
    else -> FileAddress(base.hostId, ProtocolPath(base.path.toNio().resolve(path).normalize().toString()))
  }
}
