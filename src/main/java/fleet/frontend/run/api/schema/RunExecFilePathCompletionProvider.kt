package fleet.frontend.run.api.schema

import fleet.api.FileInfo
import fleet.api.getEnvironment
import fleet.api.getPathSeparator
import fleet.api.listDirectoryOrNull
import fleet.api.ProtocolPath
import fleet.common.topology.Host
import fleet.schema.common.api.asString
import fleet.schema.frontend.api.ConfigSchemaCompletionItem
import fleet.schema.frontend.api.ConfigSchemaLocation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * Adds executable names from the host's PATH directories after the file-tree completions.
 */
internal open class RunExecFilePathCompletionProvider(canPathBeRelative: Boolean): RunFilePathCompletionProvider(canPathBeRelative) {
  override fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem> = flow {
    val zip = location.zipper

    // complete files from the file tree
    emitAll(super.provideCompletion(location))

    // complete files from PATH
    val prefix = zip.asString() ?: return@flow
    // Without a file address there is no host to read PATH from, so only file-tree items are
    // emitted.
    val fileAddress = zip.correspondingFileAddress ?: return@flow

    // prefixes containing a path separator are not looked up in PATH
    if (prefix.contains('/') || prefix.contains('\\'))
      // A prefix with either separator is treated as a path, so PATH is not searched.
      return@flow

    // nothing to look up for a blank prefix
    if(prefix.isBlank()) return@flow

    val host = Host.lookup(fileAddress.hostId) ?: return@flow
    val env = host.exec.getEnvironment()
    // A host without PATH gets only file-tree completions.
    val pathValue = env["PATH"] ?: return@flow
    // Entries that cannot be parsed as a path for the host OS are skipped.
    val pathEntries = pathValue
      .split(getPathSeparator(host.os))
      .mapNotNull { ProtocolPath.ofOrNull(it, host.os) }

    /*
    list every PATH directory, flatten the collected [FileInfo],
    filter them by [prefix] and remove duplicate entries by their name
    */
    val newItems = pathEntries.mapNotNull { entry ->
      host.fs.listDirectoryOrNull(entry, false)
    }.flatten().filter { entry ->
      entry.name.contains(prefix, ignoreCase = true)
    }.distinctBy {
      // The first directory that lists a name wins, following PATH order.
      it.name
    }.filter {
      completeEntry(it)
    }.sortedWith(
      // first entries that start with the prefix
      compareBy<FileInfo> { fileInfo -> !fileInfo.name.startsWith(prefix, ignoreCase = true) }
        // then sort lexicographically
        .thenBy { fileInfo -> fileInfo.name })

    // emit the first found items
    newItems.take(500).forEach { fileInfo ->
      emitPathItem(
        kind = null,
        name = fileInfo.name,
        title = fileInfo.name,
        icon = null,
        priority = entryPriority(fileInfo))
    }

    // Compared against the full list, so exactly 500 matches emit no restart item.
    if(newItems.size > 500) {
      // the list was truncated, so ask to restart completion when the prefix changes
      emit(ConfigSchemaCompletionItem.RestartOnAnyPrefixChange)
    }
  }
}
