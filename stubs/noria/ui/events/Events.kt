// Stand-in for the host's input events (noria.ui.events): what a handler acts on, and key chords.
package noria.ui.events

import noria.model.ActionContext

open class HandlerScope(val actionContext: ActionContext)

/** Keys pressed together, e.g. "cmd+K". */
data class Chord(val keys: List<String>) {
  fun presentableText(): String = keys.joinToString("+")

  companion object {
    fun fromKeymapRepresentation(text: String): Result<Chord> = runCatching {
      val keys = text.split('+').map { it.trim() }
      require(keys.none { it.isEmpty() }) { "Not a chord: '$text'" }
      Chord(keys)
    }
  }
}
