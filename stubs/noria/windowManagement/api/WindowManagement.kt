// Stand-in for the host's window manager (noria.windowManagement.api): keys and modifiers, and the
// window manager, which keeps the clipboard in memory and records the URLs it is asked to open.
package noria.windowManagement.api

data class Key(val name: String)

enum class ModifierKey { Shift, Control, Alt, Meta }

data class ModifiersState(val pressed: Set<ModifierKey>) {
  companion object {
    val NONE = ModifiersState(emptySet())
  }
}

class Clipboard(val content: String?)

class WindowManager {
  @Volatile var clipboardText: String? = null
  /** The URLs opened, oldest first. */
  val openedUrls: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
}
