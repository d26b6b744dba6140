/*
 * Declares the calls a gutter configuration block can make. In the runner, each call replaces one
 * field of the renderer being built.
 */
package fleet.frontend.run.api.v2.internal

import fleet.compose.theme.ThemeKey

import noria.model.Trigger
import noria.windowManagement.api.ModifierKey

interface GutterModifierRendererBuilder {

  fun keyboardModifier(key: ModifierKey, gutterIcon: ThemeKey<String>? = null)

  fun customTitle(titleBuilder: (String) -> String)

  fun tooltip(tooltipBuilder: (String) -> String)

  fun shortcut(trigger: Trigger)

  var icon: ThemeKey<String>
}
