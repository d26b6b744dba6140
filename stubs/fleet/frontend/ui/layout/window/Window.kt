// Stand-in for the host's window locals (fleet.frontend.ui.layout.window): the window a view is rendered in.
package fleet.frontend.ui.layout.window

import androidx.compose.runtime.CompositionLocal
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.lastFocusedWindow

val LocalWindowEntity: CompositionLocal<WindowEntity> = CompositionLocal { lastFocusedWindow() }

@get:JvmName("getLocalWindowEntityOf")
val localWindowEntity: CompositionLocal<WindowEntity> = LocalWindowEntity
