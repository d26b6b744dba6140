// Stand-in for the renderer's pointer input (androidx.compose.ui.input.pointer): the Control and Meta keys held.
package androidx.compose.ui.input.pointer

val PointerKeyboardModifiers.isCtrlPressed: Boolean get() = "Control" in pressed

val PointerKeyboardModifiers.isMetaPressed: Boolean get() = "Meta" in pressed
