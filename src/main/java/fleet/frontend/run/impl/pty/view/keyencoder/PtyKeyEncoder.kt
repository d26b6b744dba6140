package fleet.frontend.run.impl.pty.view.keyencoder

import fleet.api.Os
import fleet.api.exec.ArrowKeysMode
import fleet.common.run.api.ShellName
import fleet.frontend.run.impl.pty.model.PtyMode
import fleet.frontend.run.impl.pty.view.KeyAndModifier
import fleet.frontend.run.impl.pty.view.keyencoder.keybindings.getWordLeftRightKeybindings
import noria.windowManagement.api.Key
import noria.windowManagement.api.ModifierKey
import noria.windowManagement.api.ModifiersState

/**
 * Turns the keys pressed in a pty view into the bytes the program in the pty reads: the word
 * moves of [Config.hostShell], the control keys, and Ctrl with a letter.
 */
internal class PtyKeyEncoder(config: Config) {
  /** The shell on the pty's host and the OS of the keyboard: word moves depend on both. */
  data class Config(val hostShell: ShellName, val localOs: Os)

  private val keybindings: Map<KeyAndModifier, ByteArray> = getWordLeftRightKeybindings(config)

  /** The bytes of [key] pressed with [modifiers] in [mode], or null when the key sends nothing. */
  fun encode(key: Key, modifiers: ModifiersState, mode: PtyMode): ByteArray? {
    keybindings[KeyAndModifier(key, modifiers)]?.let { return it }
    // Arrows are ESC [ x, or ESC O x when the program asked for application arrow keys.
    val arrowPrefix = if (mode.arrowKeysMode == ArrowKeysMode.APPLICATION) "\u001BO" else "\u001B["
    val sequence = when (key.name) {
      "Enter" -> "\r"
      "Backspace" -> "\u007F"
      "Tab" -> "\t"
      "Escape" -> "\u001B"
      "Up" -> arrowPrefix + "A"
      "Down" -> arrowPrefix + "B"
      "Right" -> arrowPrefix + "C"
      "Left" -> arrowPrefix + "D"
      "Home" -> arrowPrefix + "H"
      "End" -> arrowPrefix + "F"
      "Delete" -> "\u001B[3~"
      "PageUp" -> "\u001B[5~"
      "PageDown" -> "\u001B[6~"
      else -> {
        // Ctrl with a letter sends its control code, e.g. Ctrl+C sends 3.
        val letter = key.name.singleOrNull()?.uppercaseChar()?.takeIf { it in 'A'..'Z' }
        if (letter != null && ModifierKey.Control in modifiers.pressed) Char(letter - '@').toString() else null
      }
    }
    return sequence?.encodeToByteArray()
  }
}
