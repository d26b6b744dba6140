// Stand-in for the host's file protocol (fleet.api): making folders on a host, served from this machine.
package fleet.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files

/** Makes the folder [path] and the folders above it that are missing. */
suspend fun FsApi.createDirectories(path: ProtocolPath) {
  withContext(Dispatchers.IO) { Files.createDirectories(path.toNio()) }
}
