package fleet.frontend.run.api.schema

import andel.intervals.toReversedList

import fleet.api.FileAddress
import fleet.api.FileInfo
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.codeinsight.ProtocolIcon
import fleet.api.fileAttributesOrNull
import fleet.api.getSeparator
import fleet.api.listDirectoryOrNull
import fleet.api.parent
import fleet.api.resolveChild
import fleet.common.topology.Host
import fleet.frontend.run.api.macro.MacroEvaluator
import fleet.frontend.run.api.macro.getMacroBinding
import fleet.frontend.run.impl.config.getParentRunConfig
import fleet.protocol.run.v2.TaskTypeId
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.ancestors
import fleet.schema.common.api.asString
import fleet.schema.common.api.get
import fleet.schema.frontend.api.ConfigSchemaCompletionItem
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaDaemon
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import fleet.schema.frontend.api.kind.AllowedFileTypes
import fleet.schema.common.api.toConfigZipper

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.builtins.serializer

import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.windowManager

/**
 * Prefixes path with the run config's expanded workingDir, joined by the OS separator. Returns
 * path unchanged when there is no zipper, no such node, a blank workingDir or no expansion result.
 */
internal fun expandWorkingDir(os: Os, path: String, zip: ConfigZipper?, fileAddress: FileAddress, windowManager: WindowManager): String {
  if (zip == null) return path
  // After reversing the ancestors and dropping three, the next one is the run config node.
  // Shallower zippers leave path unchanged.
  val runConfigNode = toReversedList(zip.ancestors(includeSelf = false)).drop(3).firstOrNull() ?: return path
  val wd = runConfigNode.get("workingDir")?.asString()?.takeIf { it.isNotBlank() } ?: return path
  val expandedWd = expandMacro(wd, fileAddress, zip, windowManager)
  if (expandedWd == null) {
    return path
  }
  return expandedWd + getSeparator(os) + path
}

private fun expandMacro(path: String, fileAddress: FileAddress, node: ConfigZipper?, windowManager: WindowManager): String? {
  val runConfigNode = node?.getParentRunConfig()
  // Task type is null when no parent run config or type is found.
  val taskType = runConfigNode?.get("type")?.asString()?.let(::TaskTypeId)
  val macroEvaluator = MacroEvaluator(
    getMacroBinding(fileAddress),
    getMacroBinding(taskType),
    getMacroBinding(windowManager)
  )
  return macroEvaluator.expandMacros(path)
}

/** A path as typed: [dir] up to and with its last separator, then the [name] being typed. */
private class TypedPath(val value: String) {
  private val cut = value.lastIndexOfAny(charArrayOf('/', '\\')) + 1
  val dir: String = value.substring(0, cut)
  val name: String = value.substring(cut)
}

private fun isAbsolutePath(os: Os, path: String): Boolean =
  path.startsWith("/") || path.startsWith("\\") || (os == Os.Windows && path.length > 1 && path[1] == ':')

/**
 * Where a path value of a run configuration points: absolute as written, or (with [allDescendants])
 * relative to the project the run.json belongs to, after the configuration's workingDir. A value
 * with a macro points nowhere that can be checked, so it gives null.
 */
private fun resolveRunPath(zip: ConfigZipper, value: String, fileAddress: FileAddress, os: Os, allDescendants: Boolean,
                           withWorkingDir: Boolean): FileAddress? {
  if (value.contains('$')) return null
  if (isAbsolutePath(os, value)) return ProtocolPath.ofOrNull(value, os)?.let { FileAddress(fileAddress.hostId, it) }
  if (!allDescendants) return null
  val path = if (withWorkingDir) expandWorkingDir(os, value, zip, fileAddress, windowManager()) else value
  if (isAbsolutePath(os, path)) return ProtocolPath.ofOrNull(path, os)?.let { FileAddress(fileAddress.hostId, it) }
  return fileAddress.parent()?.parent()?.resolveChild(path)
}

/**
 * Completes file paths: absolute ones from the file system, and (with [allDescendants]) relative
 * ones under the project; with [returnDirs] only directories are offered.
 */
internal open class RunFilePathCompletionProvider(private val allDescendants: Boolean, private val returnDirs: Boolean = false) :
  ConfigSchemaCompletionProvider {
  /** The value as the paths are completed from; the macro variant expands its macros. */
  protected open fun typedValue(zip: ConfigZipper, value: String, fileAddress: FileAddress): String? = value

  protected open val withWorkingDir: Boolean get() = true

  override fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem> = flow {
    val zip = location.zipper
    val fileAddress = zip.correspondingFileAddress ?: return@flow
    val host = Host.lookup(fileAddress.hostId) ?: return@flow
    val written = TypedPath(zip.asString() ?: "")
    val typed = TypedPath(typedValue(zip, written.value, fileAddress) ?: return@flow)
    // Without a directory part the project (or working) directory itself is listed.
    val dir = resolveRunPath(zip, typed.dir.ifEmpty { "." }, fileAddress, host.os, allDescendants, withWorkingDir)
    val entries = host.fs.listDirectoryOrNull((dir ?: return@flow).path) ?: return@flow
    for (entry in entries.filter { it.name.startsWith(typed.name, ignoreCase = true) && completeEntry(it) }) {
      emitPathItem(
        kind = if (entry.isDirectory()) "directory" else "file",
        name = written.dir + entry.name,
        title = entry.name,
        icon = null,
        priority = entryPriority(entry))
    }
  }

  /** Whether [fileInfo] is offered: with returnDirs only directories are. */
  protected fun completeEntry(fileInfo: FileInfo): Boolean = !returnDirs || fileInfo.isDirectory()

  /** Entries of the kind asked for (files, or directories with returnDirs) come first. */
  protected fun entryPriority(fileInfo: FileInfo): Long = if (fileInfo.isDirectory() == returnDirs) 0 else 1

  protected suspend fun FlowCollector<ConfigSchemaCompletionItem>.emitPathItem(kind: String?, name: String, title: String, icon: ProtocolIcon?,
                                                                             priority: Long) {
    emit(ConfigSchemaCompletionItem.build {
      this.presentableText = title
      this.icon = icon
      this.typeText = kind
      this.priority = priority
      name.toConfigZipper(String.serializer())
    })
  }
}

/** Like [RunFilePathCompletionProvider], for paths with macros; relative paths are under the project. */
internal class MacroFilePathCompletionProvider(allDescendants: Boolean, returnDirs: Boolean) :
  RunFilePathCompletionProvider(allDescendants, returnDirs) {
  override val withWorkingDir: Boolean get() = false

  override fun typedValue(zip: ConfigZipper, value: String, fileAddress: FileAddress): String? =
    if (value.contains('$')) expandMacro(value, fileAddress, zip, windowManager()) else value
}

/**
 * Checks that a path value names a file of the [allowedFileTypes]: absolute, or (with
 * [allDescendants]) relative to the project.
 */
internal open class RunFilePathDaemonProvider(
  private val allDescendants: Boolean,
  private val allowedFileTypes: AllowedFileTypes = AllowedFileTypes.ANY,
) : ConfigSchemaDaemonProvider {
  protected open fun checkedValue(zip: ConfigZipper, value: String, fileAddress: FileAddress): String? = value

  protected open val withWorkingDir: Boolean get() = true

  /** Whether [value] needs no file check; the exec variant accepts programs found in PATH. */
  protected open fun isFound(host: Host, value: String): Boolean = false

  override fun subscribe(zip: ConfigZipper): Flow<List<ConfigSchemaDaemon>> = flow {
    emit(listOfNotNull(problem(zip)))
  }

  private suspend fun problem(zip: ConfigZipper): ConfigSchemaDaemon? {
    val written = zip.asString()?.takeIf { it.isNotBlank() } ?: return null
    val fileAddress = zip.correspondingFileAddress ?: return null
    val host = Host.lookup(fileAddress.hostId) ?: return null
    val value = checkedValue(zip, written, fileAddress) ?: return null
    if (isFound(host, value)) return null
    fun highlight(severity: ConfigSchemaDaemon.Highlight.Severity, message: String) =
      ConfigSchemaDaemon.Highlight(ConfigSchemaLocation.Range(zip, 0, written.length), severity, message)
    if (!allDescendants && !value.contains('$') && !isAbsolutePath(host.os, value)) {
      return highlight(ConfigSchemaDaemon.Highlight.Severity.Error, "Path '$written' must be absolute")
    }
    val address = resolveRunPath(zip, value, fileAddress, host.os, allDescendants, withWorkingDir) ?: return null
    val info = host.fs.fileAttributesOrNull(address.path)
               ?: return highlight(ConfigSchemaDaemon.Highlight.Severity.Warning, "File '$written' does not exist")
    return when {
      allowedFileTypes == AllowedFileTypes.DIRECTORY && !info.isDirectory() ->
        highlight(ConfigSchemaDaemon.Highlight.Severity.Error, "'$written' is not a directory")
      allowedFileTypes == AllowedFileTypes.FILE && info.isDirectory() ->
        highlight(ConfigSchemaDaemon.Highlight.Severity.Error, "'$written' is a directory")
      else -> null
    }
  }
}

/** Like [RunFilePathDaemonProvider] for a program: a bare name found in the host's PATH is fine. */
internal class RunExecFilePathDaemonProvider(allDescendants: Boolean) : RunFilePathDaemonProvider(allDescendants, AllowedFileTypes.FILE) {
  override fun isFound(host: Host, value: String): Boolean =
    !value.contains('/') && !value.contains('\\') && host.exec.which(value) != null
}

/** Like [RunFilePathDaemonProvider], for paths with macros; relative paths are under the project. */
internal class MacroFilePathDaemonProvider(allDescendants: Boolean, allowedFileTypes: AllowedFileTypes) :
  RunFilePathDaemonProvider(allDescendants, allowedFileTypes) {
  override val withWorkingDir: Boolean get() = false

  override fun checkedValue(zip: ConfigZipper, value: String, fileAddress: FileAddress): String? =
    if (value.contains('$')) expandMacro(value, fileAddress, zip, windowManager()) else value
}
