/*
 * Draws a spinner and label side by side in a row.
 */
package fleet.frontend.run.impl.v2.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.progressIndicators.ProgressSpinner

// Row content shown while run configurations are being loaded.
internal fun RowScope.RunGutterPopupLoading() {
  ProgressSpinner()
  // A 4 dp gap keeps the label from touching the spinner.
  Spacer(Modifier.width(4.dp))
  // The label ends with an ellipsis character.
  UiText("Loading configurations\u2026")
}
