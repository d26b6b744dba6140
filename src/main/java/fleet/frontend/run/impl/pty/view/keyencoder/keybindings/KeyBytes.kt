package fleet.frontend.run.impl.pty.view.keyencoder.keybindings

import fleet.frontend.run.impl.pty.view.KeyAndModifier
import noria.windowManagement.api.Key
import noria.windowManagement.api.ModifiersState

/** The byte of an ASCII character, as a pty reads it. */
internal fun getByte(char: Char): Byte = char.code.toByte()

/** [key] pressed together with [modifier]. */
internal fun with(key: Key, modifier: ModifiersState): KeyAndModifier = KeyAndModifier(key, modifier)
