// Stand-in for the host's downloads and archives (fleet.api): no outside server can be reached, so
// an artifact is served from the folder stubs/artifacts (or the system property fleet.artifacts),
// copied into a download cache of this machine, and zip archives are really extracted.
package fleet.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

sealed interface Checksum {
  data object NotValidated : Checksum
}

sealed interface DownloadResult {
  data class Downloading(val progress: Double) : DownloadResult
  data class Done(val path: ProtocolPath) : DownloadResult
  data class Failed(val failure: String) : DownloadResult
}

sealed interface ExtractResult {
  data class Extracting(val progress: Double) : ExtractResult
  data object Done : ExtractResult
  data class Failed(val failure: String) : ExtractResult
}

enum class ExtractionMode { CleanTargetDirectoryIfExists }

object DownloadApi {
  private val artifacts: Path get() = Path.of(System.getProperty("fleet.artifacts") ?: "stubs/artifacts").toAbsolutePath()

  /** Serves the artifact named by the last segment of [url]. */
  fun download(url: String, checksum: Checksum): Flow<DownloadResult> = flow {
    // Only the last segment of the url's path, with any query dropped, is used in this stub, to
    // name a file in the artifacts folder; the url's host is never contacted, unlike a real
    // download, which fetches the url itself.
    val name = url.substringBefore('?').trimEnd('/').substringAfterLast('/')
    val source = artifacts.resolve(name)
    if (name.isEmpty() || !Files.isRegularFile(source)) {
      emit(DownloadResult.Failed("No artifact '$name' in $artifacts (no server can be reached)"))
      return@flow
    }
    emit(DownloadResult.Downloading(0.0))
    val target = Path.of(System.getProperty("java.io.tmpdir"), "fleet-downloads", name)
    Files.createDirectories(target.parent)
    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
    emit(DownloadResult.Downloading(1.0))
    emit(DownloadResult.Done(ProtocolPath(target.toString())))
  }.flowOn(Dispatchers.IO)
}

object ArchiveApi {
  /** Extracts the zip [archive] into [target]. */
  fun extract(archive: ProtocolPath, target: ProtocolPath, mode: ExtractionMode): Flow<ExtractResult> = flow {
    val root = target.toNio().toAbsolutePath().normalize()
    try {
      if (mode == ExtractionMode.CleanTargetDirectoryIfExists && Files.exists(root)) {
        Files.walk(root).use { files -> files.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
      }
      ZipFile(archive.toNio().toFile()).use { zip ->
        val entries = zip.entries().toList()
        entries.forEachIndexed { i, entry ->
          val out = root.resolve(entry.name).normalize()
          require(out.startsWith(root)) { "Entry ${entry.name} is outside of $root" }
          if (entry.isDirectory) Files.createDirectories(out)
          else {
            Files.createDirectories(out.parent)
            zip.getInputStream(entry).use { Files.copy(it, out, StandardCopyOption.REPLACE_EXISTING) }
          }
          emit(ExtractResult.Extracting((i + 1).toDouble() / entries.size))
        }
      }
      emit(ExtractResult.Done)
    }
    catch (e: Exception) {
      emit(ExtractResult.Failed(e.toString()))
    }
  }.flowOn(Dispatchers.IO)
}
