/*
 * Declares the system shell integration toggle, off by default and stored under the
 * jediTermParameters key.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.settings.SettingsGroups

val SystemShellIntegrationSetting = setting<Boolean>("jediTermParameters", false) {
    ui {
        presentableName = "Enable integration with the system shell"
        group = SettingsGroups.terminal

    }
}
