/*
 * Groups the terminal's mouse, arrow-key, keypad and application modes into one immutable value.
 * Default starts with cursor arrow keys, a numeric keypad, the default mouse mode and application
 * mode off.
 */
package fleet.frontend.run.impl.pty.model

import fleet.api.exec.ArrowKeysMode
import fleet.api.exec.KeypadMode
import fleet.api.exec.MouseModeInfo

data class PtyMode(
  val mouseMode: MouseModeInfo,
  val arrowKeysMode: ArrowKeysMode,
  val keypadMode: KeypadMode,
  val applicationMode: Boolean,
) {
  companion object {
    val Default = PtyMode(
      mouseMode = MouseModeInfo.default,
      arrowKeysMode = ArrowKeysMode.CURSOR,
      keypadMode = KeypadMode.NUMERIC,
      applicationMode = false,
    )
  }
}
