/*
 * Draws a small run button whose hint text appears differently by platform. On macOS the hint is
 * shown as a shortcut label on the button, and on other systems it is shown as a tooltip.
 */
package fleet.frontend.run.api.v2.internal

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import fleet.api.Os
import fleet.api.isMacos
import fleet.compose.theme.components.SmallButton
import fleet.compose.theme.components.modifiers.tooltip

import noria.NoriaContext
import noria.ui.events.HandlerScope

@Composable
fun NoriaContext.RunButton(
  text: String,
  hintText: String?,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  onClick: HandlerScope.() -> Unit,
) {
  val os = Os.local()

  // On macOS a null or blank hint gives no shortcut, so the button shows only its text.
  if (os.isMacos) {
    SmallButton(
      enabled = enabled,
      shortcut = hintText.takeIf { !it.isNullOrBlank() },
      text = text,
      onClick = onClick,
      modifier = modifier
    )
  } else {
    // On other systems the tooltip is added only when the hint is non-null and not blank.
    // Otherwise the caller's modifier is passed through unchanged.
    SmallButton(
      modifier = hintText?.takeIf { it.isNotBlank() }?.let { modifier.tooltip(hintText) } ?: modifier,
      text = text,
      onClick = onClick,
      enabled = enabled
    )
  }
}
