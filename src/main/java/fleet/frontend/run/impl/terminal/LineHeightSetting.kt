/*
 * Declares the module-internal terminal line height setting, an integer that defaults to 18.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.settings.SettingsGroups

internal val LineHeightSetting = setting<Int>("linesHeight", 18) {
    ui {
        presentableName = "Line height"
        group = SettingsGroups.terminal
    }
}
