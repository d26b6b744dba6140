// Stand-in for the host's window manager helpers (noria.windowManagement.extensions).
package noria.windowManagement.extensions

import noria.windowManagement.api.Clipboard
import noria.windowManagement.api.Key
import noria.windowManagement.api.ModifierKey
import noria.windowManagement.api.ModifiersState
import noria.windowManagement.api.WindowManager

object Keys {
  val left = Key("Left")
  val right = Key("Right")
}

val ModifiersState.Companion.ALT_OPTION_ONLY: ModifiersState get() = ModifiersState(setOf(ModifierKey.Alt))

val ModifiersState.Companion.CONTROL_ONLY: ModifiersState get() = ModifiersState(setOf(ModifierKey.Control))

private val theWindowManager = WindowManager()

fun windowManager(): WindowManager = theWindowManager

val WindowManager.clipboard: Clipboard get() = Clipboard(clipboardText)

val Clipboard.text: String? get() = content

@JvmName("getClipboardOf")
fun getClipboard(windowManager: WindowManager): Clipboard = windowManager.clipboard

@JvmName("getTextOf")
fun getText(clipboard: Clipboard): String? = clipboard.text

/** Records [url] as opened; the stand-in host has no browser to open it in. */
fun WindowManager.openUrl(url: String) {
  openedUrls.add(url)
}
