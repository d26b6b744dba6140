// Stand-in for the renderer's window info (androidx.compose.ui.platform): no keys are held.
package androidx.compose.ui.platform

import androidx.compose.runtime.CompositionLocal
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers

class WindowInfo(val keyboardModifiers: PointerKeyboardModifiers = PointerKeyboardModifiers())

val LocalWindowInfo: CompositionLocal<WindowInfo> = CompositionLocal { WindowInfo() }
