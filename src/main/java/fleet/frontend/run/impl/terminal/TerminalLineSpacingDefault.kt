/*
 * Supplies the terminal's default line spacing by reading the default value of the editor
 * line-spacing setting.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.editor.EditorRenderingSettingsKeys

internal object TerminalLineSpacingDefault : () -> Float {
  override fun invoke(): Float = EditorRenderingSettingsKeys.lineSpacing.defaultValue
}
