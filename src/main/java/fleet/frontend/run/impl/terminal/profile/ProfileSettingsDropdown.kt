/*
 * Renders the terminal's default-profile setting as a dropdown for one settings location. A
 * remembered cell builds the list of profiles: a system entry, filled in by a background lookup on
 * the settings file's host, followed by each user profile stored in that location. The cell's
 * consumer passes that list to the dropdown. The active entry is found by looking up the stored
 * default-profile name, and a selection writes a name back, with "system" standing for the system
 * entry. A separator and an edit entry are appended below the profiles to open the profile
 * settings.
 */
package fleet.frontend.run.impl.terminal.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.changeInLocation
import fleet.common.settings.querySettingsInLocation
import fleet.compose.foundation.LaunchedBackgroundEffect
import fleet.compose.runtime.CellConsumer
import fleet.compose.runtime.rememberCell
import fleet.compose.theme.theme
import fleet.compose.theme.components.HorizontalSeparator
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.components.modifiers.clickable
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.TextMatching
import fleet.frontend.LocalPluginScope
import fleet.frontend.run.impl.terminal.terminalDefaultProfileSettingsKey
import fleet.frontend.run.impl.terminal.terminalProfileSettingsKey
import fleet.frontend.settings.fileAddress
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.plugins.misc.frontend.settings.dropDownListWithCustomMapping
import kotlinx.coroutines.launch
import noria.NoriaContext
import noria.set
import noria.state
import noria.model.CommonTrigger
import noria.model.performAction
import noria.ui.components.list.DefaultListCellHeight
import noria.ui.components.list.defaultListCell

/**
 * Label passed to the dropdown as the setting's name.
 */
const val DEFAULT_PROFILE_UI_SETTINGS_NAME = "Default profile"

@Composable
fun NoriaContext.customProfileSettingsRenderer(
  location: SettingsFileLocation,
  matcher: TextMatching.Matcher
) {
  val window = LocalWindowEntity.current
  val pluginScope = LocalPluginScope.current

  val allProfilesCell = rememberCell {
    // Starts with a null profile so the list has a system entry before the lookup finishes; the
    // renderers read the profile with ?. to allow for this.
    val systemProfile = state { ProfileDropdown.Item.System(profile = null) }

    // The system profile is resolved on the settings host in the background; a placeholder is shown until then.
    LaunchedBackgroundEffect {
      val hostId = location.fileAddress().hostId
      // Replacing the state value makes the list builder below run again, so the cell publishes
      // the resolved profile.
      systemProfile.set(systemProfile(hostId).let { ProfileDropdown.Item.System(profile = it) })
    }
    // The system entry always comes first, followed by user profiles in the order the query
    // returns them.
    buildList<ProfileDropdown.Item> {
      this.add(systemProfile.read())
      for (profile in querySettingsInLocation(location, terminalProfileSettingsKey)) {
        add(ProfileDropdown.Item.User(profile))
      }
    }
  }

  CellConsumer(allProfilesCell) { allProfilesState ->
    val allProfiles = allProfilesState.value

    dropDownListWithCustomMapping(
      name = DEFAULT_PROFILE_UI_SETTINGS_NAME,
      matcher = matcher,
      items = buildList<ProfileDropdown> {
        // Profiles come first, so the separator and edit entry always sit at the bottom of the
        // list.
        addAll(allProfiles)
        add(ProfileDropdown.Separator)
        add(ProfileDropdown.EditProfiles)
      },
      width = 111.dp,
      getActive = {
        val activeProfileName = querySettingsInLocation(location, terminalDefaultProfileSettingsKey)
        val systemProfile = lazy { allProfiles.first { it is ProfileDropdown.Item.System } }

        // Unknown profile names fall back to the system profile.
        if (activeProfileName == "system") {
          // The lazy lookup only runs when needed, and it cannot fail because the built list
          // always holds a System item.
          systemProfile.value
        }
        else {
          // Matching is by display name. For example, a stored name "bash" selects the first
          // profile named "bash", and a name that matches nothing selects the system entry.
          allProfiles.firstOrNull { it.name == activeProfileName } ?: systemProfile.value
        }
      },
      onSelect = {
        val profileName = when (it) {
          is ProfileDropdown.Item.System -> "system"
          is ProfileDropdown.Item.User -> it.profile.name
          else -> error("unreachable")
        }
        changeInLocation(terminalDefaultProfileSettingsKey, location, profileName)
      },
      getCellKey = { if (it == ProfileDropdown.Separator) "separator" else "item" },
      getCellReactivityKey = { it is ProfileDropdown.Item },
      default = { item, _ ->
        item as ProfileDropdown.Item
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
          // The collapsed field shows the name, the program once the profile is known, and a
          // "System" tag for the system entry.
          UiText(item.name, theme[ThemeKeys.textPrimary])
          item.profile?.program?.let {
            UiText(it, theme[ThemeKeys.textTertiary])
          }
          if (item is ProfileDropdown.Item.System) {
            UiText("System", theme[ThemeKeys.textTertiary])
          }
        }
      },
      list = { item, opts ->
        when (item) {
          is ProfileDropdown.Separator -> HorizontalSeparator(modifier = Modifier.padding(vertical = 4.dp))
          else -> {
            // Every entry except the separator uses the default cell, with a fixed row height and
            // a width capped at 100dp.
            defaultListCell(
              opts,
              colors = { itemCellColors(opts) },
              modifier = Modifier.height(DefaultListCellHeight).widthIn(max = 100.dp)
            ) { colors ->
              Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                when (item) {
                  is ProfileDropdown.Item -> {
                    UiText(item.name, colors.text)
                    // The open list shows the full command line here, where the collapsed field
                    // shows only the program.
                    item.profile?.commandLine?.let {
                      UiText(it, colors.secondaryText)
                    }
                    if (item is ProfileDropdown.Item.System) {
                      // The weighted spacer pushes the "System" tag to the right end of the row.
                      Spacer(Modifier.weight(1f))
                      UiText("System", colors.secondaryText)
                    }
                  }
                  ProfileDropdown.EditProfiles -> {
                    UiText("Edit Terminal Profiles…", colors.text, modifier = Modifier.clickable {
                      // Navigation is launched in the plugin scope, so it is not tied to the popup
                      // that the following call closes.
                      pluginScope.launch {
                        navigateToTerminalProfileSetting(location, window)
                      }
                      actionContext.performAction(CommonTrigger.ClosePopup)
                    })
                  }
                  // Separators are handled by the outer branch, so they never reach this cell.
                  ProfileDropdown.Separator -> error("unreachable")
                }
              }
            }
          }
        }
      },
    )
  }
}
