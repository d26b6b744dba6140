// Stand-in for the renderer's interaction sources (androidx.compose.foundation.interaction): the
// stand-in has no pointer, so nothing is ever hovered.
package androidx.compose.foundation.interaction

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import noria.NoriaContext

class MutableInteractionSource

fun MutableInteractionSource.noriaCollectIsHoveredAsState(context: NoriaContext? = null): State<Boolean> = mutableStateOf(false)
