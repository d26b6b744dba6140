/*
 * Describes the terminal profiles setting in the terminal group. It also sets a priority and hands
 * drawing to TerminalProfilesRenderer.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.settings.SettingUiBuilder
import fleet.frontend.settings.SettingsGroups

internal object TerminalProfilesUiConfig : (SettingUiBuilder) -> Unit {
    override operator fun invoke(builder: SettingUiBuilder) {
        builder.presentableName = "Terminal profiles"
        builder.group = SettingsGroups.terminal
        // Only this terminal setting sets a priority or a custom renderer.
        builder.priority = -10
        builder.renderer(TerminalProfilesRenderer)
    }
}
