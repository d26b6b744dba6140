// Stand-in for the renderer's colours (androidx.compose.ui.graphics): plain values.
package androidx.compose.ui.graphics

data class Color(val red: Float, val green: Float, val blue: Float, val alpha: Float) {
  companion object {
    val Transparent: Color = Color(0f, 0f, 0f, 0f)
    val Unspecified: Color = Color(-1f, -1f, -1f, -1f)
  }
}
