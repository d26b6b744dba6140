/*
 * Shows a one-line text in a row when no configurations match.
 */
package fleet.frontend.run.impl.v2.view

import androidx.compose.foundation.layout.RowScope

import fleet.compose.theme.components.UiText

internal fun RowScope.RunGutterPopupNoConfigs() {
  UiText("No suitable configurations found")
}
