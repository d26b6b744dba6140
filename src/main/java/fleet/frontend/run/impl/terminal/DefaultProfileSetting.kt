/*
 * Declares the default terminal profile setting, a profile name that defaults to system(). Its UI
 * offers the system entry plus the profiles found in the given location, and a custom renderer
 * draws it.
 */
package fleet.frontend.run.impl.terminal

import fleet.common.settings.querySettingsInLocation
import fleet.frontend.run.impl.terminal.profile.customProfileSettingsRenderer
import fleet.frontend.settings.SettingsGroups
import fleet.navigation.common.api.Profile

val DefaultProfileSetting = setting<String>("defaultTerminalProfile", system()) {
    ui {
        presentableName = "Default profile"
        group = SettingsGroups.terminal
        priority = -5
        optionsNames { location ->
            buildMap<Any, String> {
                put("system", "system")
                // Profiles are sorted and keyed by name, so profiles that share a name collapse
                // into one entry, even one named system.
                querySettingsInLocation(location, terminalProfileSettingsKey).sortedBy { profile -> profile.name }.forEach { profile ->
                    put(profile.name, profile.name)
                }
            }
        }
        renderer { location, matcher, _ ->
            customProfileSettingsRenderer(location, matcher)
        }
    }
}

/** The name of the default profile that always selects the shell detected on the host. */
fun system(): String = "system"
