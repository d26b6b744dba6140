// Stand-in for the host's view helpers (noria.ui): a modifier applied to a block of content.
package noria.ui

import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.shown

fun withModifier(modifier: Modifier, body: NoriaContext.() -> Unit) {
  shown("group", null, modifier) { body(NoriaContext.current()) }
}
