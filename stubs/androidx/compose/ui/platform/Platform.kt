// Stand-in for the renderer's window info (androidx.compose.ui.platform): the keys the user holds.
package androidx.compose.ui.platform

import androidx.compose.runtime.CompositionLocal
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.heldKeyboardModifiers

class WindowInfo(val keyboardModifiers: PointerKeyboardModifiers = heldKeyboardModifiers)

val LocalWindowInfo: CompositionLocal<WindowInfo> = CompositionLocal { WindowInfo() }
