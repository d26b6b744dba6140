/*
 * Draws the terminal profiles entry as an edit-in-JSON link, matched against the given text
 * matcher. When the link is clicked, it starts a coroutine that navigates to the profile setting
 * in the given file location.
 */
package fleet.frontend.run.impl.terminal

import fleet.common.settings.SettingsFileLocation
import fleet.compose.theme.text.TextMatching
import fleet.frontend.localPluginScope
import fleet.frontend.run.impl.terminal.profile.navigateToTerminalProfileSetting
import fleet.frontend.ui.layout.window.localWindowEntity
import fleet.plugins.misc.frontend.settings.editInJsonLink
import kotlinx.coroutines.launch
import noria.NoriaContext
import noria.StateCell

internal object TerminalProfilesRenderer : (NoriaContext, SettingsFileLocation, TextMatching.Matcher, StateCell<Any?>) -> Unit {
  override fun invoke(context: NoriaContext, location: SettingsFileLocation, matcher: TextMatching.Matcher, alteringMutableState: StateCell<Any?>) {
    // The plugin scope and window entity are read from the context while rendering, so the click
    // callback can use them later.
    val pluginScope = context.getCurrent(localPluginScope)
    val windowEntity = context.getCurrent(localWindowEntity)
    context.editInJsonLink(terminalProfileSettingsKey, matcher, true) {
      // Navigation runs in the plugin scope, so it is not tied to this render pass.
      pluginScope.launch {
        navigateToTerminalProfileSetting(location, windowEntity)
      }
    }
  }
}
