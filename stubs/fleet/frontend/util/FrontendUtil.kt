// Stand-in for the host's front-end helpers (fleet.frontend.util): a char sequence that gives up
// when a search over it runs too long, and the index of the paths of a workspace root.
package fleet.frontend.util

import fleet.api.*
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.findProjectRoots
import fleet.kernel.waitForNotNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import kotlin.io.path.name
import kotlin.streams.asSequence

class CharSequenceTimeoutException(message: String) : RuntimeException(message)

/** This text, which throws [CharSequenceTimeoutException] when read after [timeoutMs] (e.g. by a runaway regex). */
fun CharSequence.bombedCharSequence(timeoutMs: Long = 1000): CharSequence = Bombed(this, System.currentTimeMillis() + timeoutMs)

private class Bombed(val text: CharSequence, val deadline: Long) : CharSequence {
  override val length: Int get() = text.length
  override fun get(index: Int): Char {
    if (System.currentTimeMillis() > deadline) throw CharSequenceTimeoutException("Text took too long to search")
    return text[index]
  }
  override fun subSequence(startIndex: Int, endIndex: Int): CharSequence = Bombed(text.subSequence(startIndex, endIndex), deadline)
  override fun toString(): String = text.toString()
}

/** The path index of a workspace root: [find] finds files of its project root [projectRootId]. */
class PathIndex(val projectRootId: ProjectRootId, val find: PathFind)

class PathFind(val api: PathFindApi)

class FoundPaths(val paths: List<ProtocolPath>)

/** Finds paths under [root] by walking its folders. */
class PathFindApi(private val root: FileAddress) {
  /** The paths whose part under the root contains every one of [terms]. */
  suspend fun findFile(projectRootId: ProjectRootId, terms: List<String>, skipCount: Int, maxCount: Int, opts: PathSearchOpts): FoundPaths =
    withContext(Dispatchers.IO) {
      val base = java.nio.file.Path.of(root.path.value)
      val paths = Files.walk(base).use { files ->
        files.asSequence().drop(1)
          .filter { p -> opts.findHiddenFiles || base.relativize(p).none { it.name.startsWith(".") } }
          .filter {
            when (opts.options) {
              PathSearchTargetKind.OnlyFiles -> Files.isRegularFile(it)
              PathSearchTargetKind.OnlyDirectories -> Files.isDirectory(it)
              PathSearchTargetKind.FilesAndDirectories -> true
            }
          }
          .filter { p -> base.relativize(p).toString().let { rel -> terms.all { rel.contains(it, ignoreCase = true) } } }
          .drop(skipCount).take(maxCount).map { ProtocolPath(it.toString()) }.toList()
      }
      FoundPaths(paths)
    }
}

/** Waits until the project root of this workspace root is known and gives its path index. */
suspend fun SharedWorkspaceRootEntity.waitForPathIndex(): PathIndex {
  val root: SharedProjectRootEntity = waitForNotNull { findProjectRoots(dirAddress).firstOrNull() }
  return PathIndex(root.id, PathFind(PathFindApi(root.fileAddress)))
}
