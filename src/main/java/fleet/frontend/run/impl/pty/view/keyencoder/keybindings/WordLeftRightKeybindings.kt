/*
 * Builds the table that turns word-left and word-right key presses in the terminal view into bytes
 * for the host shell. getWordLeftRightKeybindings takes the key chord from the local OS and the
 * byte sequence from the host shell, using the two private mapping functions. It then merges both
 * directions into one map keyed by KeyAndModifier.
 */
package fleet.frontend.run.impl.pty.view.keyencoder.keybindings

import fleet.api.Os
import fleet.common.run.api.ShellName
import fleet.frontend.run.impl.pty.view.KeyAndModifier
import fleet.frontend.run.impl.pty.view.keyencoder.PtyKeyEncoder
import noria.windowManagement.api.ModifiersState
import noria.windowManagement.extensions.ALT_OPTION_ONLY
import noria.windowManagement.extensions.CONTROL_ONLY
import noria.windowManagement.extensions.Keys

/**
 * Bytes sent to the host shell to move the cursor one word to the left.
 */
private fun mappingWordLeft(shellType: ShellName) = when (shellType) {
  ShellName.bash, ShellName.pwsh -> byteArrayOf('\u001B'.code.toByte(), getByte('['), getByte('1'), getByte(';'), getByte('5'), getByte('D'))
  else -> byteArrayOf('\u001B'.code.toByte(), getByte('b'))
}

/**
 * Bytes sent to the host shell to move the cursor one word to the right.
 */
private fun mappingWordRight(shellType: ShellName) = when (shellType) {
  ShellName.bash, ShellName.pwsh -> byteArrayOf('\u001B'.code.toByte(), getByte('['), getByte('1'), getByte(';'), getByte('5'), getByte('C'))
  else -> byteArrayOf('\u001B'.code.toByte(), getByte('f'))
}

internal fun getWordLeftRightKeybindings(config: PtyKeyEncoder.Config): Map<KeyAndModifier, ByteArray> {
  val wordLeftByteMapping = mappingWordLeft(config.hostShell)
  // On macOS the chord is Option+Left, elsewhere Control+Left; each list holds one chord, so each
  // direction adds one map entry.
  val wordLeftKeyMapping = when (config.localOs) {
    Os.Macos -> listOf(with(Keys.left, ModifiersState.ALT_OPTION_ONLY))
    else -> listOf(with(Keys.left, ModifiersState.CONTROL_ONLY))
  }

  val wordRightByteMapping = mappingWordRight(config.hostShell)
  val wordRightKeyMapping = when (config.localOs) {
    Os.Macos -> listOf(with(Keys.right, ModifiersState.ALT_OPTION_ONLY))
    else -> listOf(with(Keys.right, ModifiersState.CONTROL_ONLY))
  }

  val wordLeftMap = wordLeftKeyMapping.associateWith { wordLeftByteMapping }
  val wordRightMap = wordRightKeyMapping.associateWith { wordRightByteMapping }

  // With distinct left and right keys the merge keeps both entries; on Linux with bash, for
  // example, Control+Left and Control+Right each map to their six-byte sequence.
  return wordLeftMap + wordRightMap
}
