// Stand-in for the renderer's pointer input (androidx.compose.ui.input.pointer): clicks carry the keys the
// example host holds down for them; pointer icons are kept on the modifier.
package androidx.compose.ui.input.pointer

import androidx.compose.ui.Modifier

class PointerIcon private constructor(name: String) {
  companion object {
    val Default: PointerIcon = PointerIcon("default")
    val Hand: PointerIcon = PointerIcon("hand")
  }
}

class PointerInputChange

/** The keyboard modifiers held, by name ("Alt", "Shift", ...). */
data class PointerKeyboardModifiers(val pressed: Set<String> = emptySet())

/** The keyboard modifiers the user holds now (the example host holds them for a click). */
@Volatile var heldKeyboardModifiers: PointerKeyboardModifiers = PointerKeyboardModifiers()

val PointerKeyboardModifiers.isAltPressed: Boolean get() = "Alt" in pressed

val PointerKeyboardModifiers.isShiftPressed: Boolean get() = "Shift" in pressed

val PointerKeyboardModifiers.isCtrlPressed: Boolean get() = "Control" in pressed

val PointerKeyboardModifiers.isMetaPressed: Boolean get() = "Meta" in pressed

fun Modifier.pointerHoverIcon(icon: PointerIcon): Modifier = then("pointerHoverIcon", icon)
