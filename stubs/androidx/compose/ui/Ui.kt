// Stand-in for the renderer's modifiers and alignment (androidx.compose.ui): a Modifier is an immutable
// list of named elements; combinators return a new Modifier and never paint.
package androidx.compose.ui

open class Modifier internal constructor(val elements: List<Pair<String, Any?>>) {
  fun then(name: String, value: Any? = null): Modifier = Modifier(elements + (name to value))

  companion object : Modifier(emptyList())
}

class Alignment private constructor(name: String) {
  companion object {
    val CenterVertically: Alignment = Alignment("centerVertically")
  }
}
