/*
 * Registers the built-in run macros as three providers and starts a background worker. Host values
 * such as the separator, OS name, home, temp directory and user name come from the filesystem of
 * the context file's host, or from the local host when there is none. File and caret macros read
 * the first editor layout of the last shown file view. Workspace macros resolve the workspace root
 * from the context file address. The worker runs a support routine for every host.
 */
package fleet.frontend.run.impl.macro

import com.jetbrains.rhizomedb.takeIfExists
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.separator
import fleet.common.document.EditorEntity
import fleet.common.document.locationFileAddress
import fleet.common.fs.findWorkspaceRootEntity
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.common.topology.each
import fleet.frontend.editor.editorLayouts
import fleet.frontend.layout.lastShownView
import fleet.frontend.localHost
import fleet.frontend.navigation.fileViewId
import fleet.frontend.run.api.macro.MacroContext
import fleet.frontend.run.api.macro.MacroRequirement
import fleet.frontend.run.api.macro.macroProvider
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.launchOnEach
import fleet.rpc.client.durable
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.clipboard
import noria.windowManagement.extensions.text

fun ContributionScope.builtInMacros() {
  macroProvider {
    // The requirement is optional, so getValue may return null and the lookup falls back to the
    // local host's filesystem.
    val fileAddr: MacroRequirement.Optional<FileAddress> = optional(MacroContext.FileAddress)
    macro("USER_HOME") {
      // the file's host filesystem, falling back to the local host
      val fs = getValue(fileAddr)?.hostId?.let { Filesystem.lookup(it) } ?: localHost()?.fs
      fs?.userHome?.path?.joinToString()
    }
  }
  macroProvider {
    val fileAddr: MacroRequirement.Optional<FileAddress> = optional(MacroContext.FileAddress)
    val windowManager: MacroRequirement.Optional<WindowManager> = optional(MacroContext.WindowManager)

    required(MacroContext.Expand)


    macro("PATH_SEPARATOR") {
      val fs = getValue(fileAddr)?.hostId?.let { Filesystem.lookup(it) } ?: localHost()?.fs
      fs?.os?.separator?.toString()
    }
    macro("OS_NAME") {
      val fs = getValue(fileAddr)?.hostId?.let { Filesystem.lookup(it) } ?: localHost()?.fs
      fs?.os?.name?.lowercase()
    }
    macro("FILE") {
      // Any null along the path chain leaves the macro without a value rather than producing an
      // empty string.
      getLastFilePath()?.joinToString()
    }
    macro("FILE_NAME") {
      getLastFilePath()?.name
    }
    macro("FILE_NAME_NO_FULL_EXT") {
      // substringBefore cuts at the first dot: "a.tar.gz" gives "a", and a name with no dot is
      // returned whole.
      getLastFilePath()?.name?.substringBefore('.')
    }
    macro("FILE_NAME_NO_EXT") {
      // substringBeforeLast cuts at the last dot: "a.tar.gz" gives "a.tar".
      getLastFilePath()?.name?.substringBeforeLast('.')
    }
    macro("FILE_FULL_EXT") {
      // The "" default makes a dotless name yield an empty extension; "a.tar.gz" gives "tar.gz"
      // here and "gz" for FILE_EXT.
      getLastFilePath()?.name?.substringAfter('.', "")
    }
    macro("FILE_EXT") {
      getLastFilePath()?.name?.substringAfterLast('.', "")
    }
    macro("FILE_DIR") {
      getLastFilePath()?.parent()?.joinToString()
    }
    macro("FILE_DIR_NAME") {
      getLastFilePath()?.parent()?.name
    }
    macro("SELECTED_TEXT") {
      getLastEditor()?.selectedText
    }
    macro("SELECTION_START_LINE") {
      getLastEditor()?.selection?.start?.line?.toString()
    }
    macro("SELECTION_END_LINE") {
      getLastEditor()?.selection?.end?.line?.toString()
    }
    macro("SELECTION_START_COLUMN") {
      getLastEditor()?.selection?.start?.column?.toString()
    }
    macro("SELECTION_END_COLUMN") {
      getLastEditor()?.selection?.end?.column?.toString()
    }
    macro("LINE_NUMBER") {
      getLastEditor()?.caret?.line?.toString()
    }
    macro("COLUMN_NUMBER") {
      getLastEditor()?.caret?.column?.toString()
    }
    macro("CLIPBOARD_CONTENT") {
      // Unlike the other macros, a missing window manager or clipboard text yields an empty string
      // instead of null.
      getValue(windowManager)?.clipboard?.text ?: ""
    }
    macro("TEMP_DIR") {
      val fs = getValue(fileAddr)?.hostId?.let { Filesystem.lookup(it) } ?: localHost()?.fs
      fs?.tempDir?.path?.joinToString()
    }
    macro("USER_NAME") {
      val fs = getValue(fileAddr)?.hostId?.let { Filesystem.lookup(it) } ?: localHost()?.fs
      fs?.userName
    }
    macro("WORKSPACE_NAME") {
      // Both workspace macros need a file address; without one they give null.
      getValue(fileAddr)?.let { findWorkspaceRootEntity(it)?.presentableName }
    }
    macro("PROJECT_DIR_NAME") {
      getValue(fileAddr)?.let { findWorkspaceRootEntity(it)?.path?.name }
    }
  }
  macroProvider {
    macro("JAVA_VERSION", 0) {
      "17"
    }
    macro("JDK_VERSION", 0) {
      "17"
    }
    macro("PROJECT_NAME") {
      defaultWorkspaceRetriever().name
    }
  }
  worker {
    macroValueSupportWorker()
  }
}

/**
 * takeIfExists drops a layout entity that no longer exists, so a closed editor yields null instead
 * of a stale entity.
 */
private fun getLastEditor(): EditorEntity? = lastShownView(fileViewId)
  ?.editorLayouts()?.firstOrNull()?.takeIfExists()?.editor

private suspend fun macroValueSupportWorker() {
  // launchOnEach runs the block once for each Host entity, with the per-host call wrapped in
  // durable.
  each(Host).launchOnEach { host ->
    durable {
      macroValueSupportHost(host)
    }
  }
}

private fun getLastFilePath(): ProtocolPath? {
  // This follows the same view and layout chain as getLastEditor but ends at the document's file
  // path.
  return lastShownView(fileViewId)
    ?.editorLayouts()?.firstOrNull()?.takeIfExists()?.document?.locationFileAddress?.path
}
