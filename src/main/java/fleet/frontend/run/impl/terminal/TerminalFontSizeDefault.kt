/*
 * Defaults the terminal font size to the default value of the editor's font-size setting.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.editor.EditorRenderingSettingsKeys

internal object TerminalFontSizeDefault : () -> Float {
  override fun invoke(): Float {
    return EditorRenderingSettingsKeys.fontSize.defaultValue
  }
}
