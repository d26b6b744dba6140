// Stand-in for the host's keymap (fleet.frontend.keymap): the chords bound to triggers; the stand-in
// host binds none unless it is told to.
package fleet.frontend.keymap

import noria.model.Trigger
import noria.ui.events.Chord

class KeymapBinding(val trigger: Trigger)

object Keymap {
  val bindings: MutableMap<Chord, List<KeymapBinding>> = java.util.concurrent.ConcurrentHashMap()

  operator fun get(chord: Chord): List<KeymapBinding>? = bindings[chord]
}

fun keymap(): Keymap = Keymap
