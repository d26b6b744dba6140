/*
 * Holds the settings for drawing a task modifier in the editor gutter. Any field the builder never
 * sets keeps its default.
 */
package fleet.frontend.run.api.v2.internal

import fleet.compose.theme.ThemeKey
import fleet.frontend.icons.IconKeys

import noria.model.Trigger
import noria.windowManagement.api.ModifierKey

/**
 * The title and tooltip builders turn a string into display text. By default "x" becomes "Run
 * 'x'".
 */
internal data class GutterModifierRenderer(
  val keyboardModifier: Pair<ModifierKey, ThemeKey<String>?>? = null,
  val titleBuilder: (String) -> String = { "Run '$it'" },
  val tooltipBuilder: (String) -> String = { "Run '$it'" },
  val shortcut: Trigger? = null,
  val icon: ThemeKey<String> = IconKeys.runGutter,
)
