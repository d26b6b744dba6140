/*
 * Supplies the terminal's default font features: an empty FontFeaturesSetting.List, so no features
 * are configured.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.editor.FontFeaturesSetting

internal object TerminalFontFeaturesDefault : () -> FontFeaturesSetting.List {
  override fun invoke(): FontFeaturesSetting.List {
    return FontFeaturesSetting.List(emptyList())
  }
}
