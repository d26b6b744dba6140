// Stand-in for the host's tab labels (noria.ui.components.tabs): the label is recorded as text.
package noria.ui.components.tabs

import androidx.compose.ui.graphics.Color
import noria.shown

fun tabNonJumpingLabelText(text: String, color: Color, italic: Boolean, bold: Boolean) {
  shown("text", text)
}
