/*
 * Declares a boolean terminal setting, off by default, that controls launching the terminal in new
 * workspaces.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.settings.SettingsGroups

val LaunchInNewWorkspacesSetting = setting<Boolean>("launch_new_workspace", false) {
    ui {
        presentableName = "Launch terminal in new workspaces"
        group = SettingsGroups.terminal
    }
}
