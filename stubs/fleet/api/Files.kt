// Stand-in for the host's file protocol (fleet.api): host ids, paths and file addresses, and the
// file-system API of a host, served from this machine with java.nio.
package fleet.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.listDirectoryEntries

@Serializable
@JvmInline
value class HostId(val id: String) {
  override fun toString(): String = id
}

/** An absolute path on a host, kept in the host's own form. */
@Serializable
@JvmInline
value class ProtocolPath(val value: String) {
  internal fun toNio(): Path = Path.of(value)
  val components: List<String> get() = toNio().map { it.toString() }
  val name: String get() = toNio().fileName?.toString() ?: value
  fun parent(): ProtocolPath? = toNio().parent?.let { ProtocolPath(it.toString()) }
  fun child(vararg names: String): ProtocolPath = ProtocolPath(Path.of(value, *names).normalize().toString())
  fun endsWith(tail: List<String>): Boolean = components.let { it.size >= tail.size && it.takeLast(tail.size) == tail }
  fun joinToString(): String = value
  override fun toString(): String = value

  companion object {
    fun toComponents(path: String): List<String> = path.split('/', '\\').filter { it.isNotEmpty() }
    fun ofOrNull(path: String, os: Os): ProtocolPath? =
      runCatching { Path.of(path) }.getOrNull()?.takeIf { it.isAbsolute && (os == Os.local()) }?.let { ProtocolPath(it.normalize().toString()) }
  }
}

/** A file or folder: the host it is on and its path there. */
@Serializable
data class FileAddress(val hostId: HostId, val path: ProtocolPath) {
  val name: String get() = path.name
  override fun toString(): String = "$hostId:$path"

  companion object {
    /** Orders by host, then path component by component with [names]. */
    fun comparator(names: Comparator<in String>): Comparator<FileAddress> = Comparator { a, b ->
      a.hostId.id.compareTo(b.hostId.id).takeIf { it != 0 } ?: run {
        val (x, y) = a.path.components to b.path.components
        x.zip(y).firstNotNullOfOrNull { (p, q) -> names.compare(p, q).takeIf { it != 0 } } ?: x.size.compareTo(y.size)
      }
    }
  }
}

fun FileAddress.parent(): FileAddress? = path.parent()?.let { FileAddress(hostId, it) }

/** [relativePath] (with either separator) under this folder. */
fun FileAddress.resolveChild(relativePath: String): FileAddress =
  FileAddress(hostId, path.child(*ProtocolPath.toComponents(relativePath).toTypedArray()))

val FileAddress.selfAndParents: Sequence<FileAddress> get() = generateSequence(this) { it.parent() }

@Serializable
@JvmInline
value class ProjectRootId(val id: String) {
  override fun toString(): String = id
}

enum class FileType { Regular, Directory, Symlink, Other }

data class FileInfo(val path: ProtocolPath, val fileType: FileType) {
  val name: String get() = path.name
  fun isDirectory(): Boolean = fileType == FileType.Directory
}

/** The files of a host; failures are [IOException]s. */
interface FsApi {
  suspend fun fileAttributes(path: ProtocolPath, followLinks: Boolean): FileInfo
  suspend fun listDirectory(path: ProtocolPath, followLinks: Boolean): List<FileInfo>
  suspend fun writeFile(path: ProtocolPath, bytes: ByteArray)
}

/** [FsApi] over the files of this machine. */
object LocalFsApi : FsApi {
  override suspend fun fileAttributes(path: ProtocolPath, followLinks: Boolean): FileInfo = withContext(Dispatchers.IO) {
    val options = if (followLinks) emptyArray() else arrayOf(LinkOption.NOFOLLOW_LINKS)
    val a = Files.readAttributes(path.toNio(), BasicFileAttributes::class.java, *options)
    FileInfo(path, when {
      a.isRegularFile -> FileType.Regular
      a.isDirectory -> FileType.Directory
      a.isSymbolicLink -> FileType.Symlink
      else -> FileType.Other
    })
  }

  override suspend fun listDirectory(path: ProtocolPath, followLinks: Boolean): List<FileInfo> =
    withContext(Dispatchers.IO) { path.toNio().listDirectoryEntries().sorted() }
      .mapNotNull { fileAttributesOrNull(ProtocolPath(it.toString()), followLinks) }

  suspend fun readFile(path: ProtocolPath): ByteArray = withContext(Dispatchers.IO) { Files.readAllBytes(path.toNio()) }

  override suspend fun writeFile(path: ProtocolPath, bytes: ByteArray) {
    withContext(Dispatchers.IO) { Files.write(path.toNio(), bytes) }
  }
}

suspend fun FsApi.fileAttributesOrNull(path: ProtocolPath, followLinks: Boolean = true): FileInfo? =
  try { fileAttributes(path, followLinks) } catch (e: IOException) { null }

suspend fun FsApi.listDirectoryOrNull(path: ProtocolPath, followLinks: Boolean = true): List<FileInfo>? =
  try { listDirectory(path, followLinks) } catch (e: IOException) { null }

suspend fun FsApi.exists(path: ProtocolPath): Boolean = fileAttributesOrNull(path) != null

/** Makes the folder [path] and the folders above it that are missing. */
suspend fun FsApi.createDirectories(path: ProtocolPath) {
  // The FsApi receiver is ignored in this stub: the folders are always made on this machine with
  // java.nio, whichever host that FsApi serves.
  withContext(Dispatchers.IO) { Files.createDirectories(path.toNio()) }
}

enum class PathSearchTargetKind { OnlyFiles, OnlyDirectories, FilesAndDirectories }

data class PathSearchOpts(val options: PathSearchTargetKind, val findHiddenFiles: Boolean)
