package fleet.frontend.run.impl.terminal.profile

import fleet.navigation.common.api.Profile

/** The rows of the default-profile dropdown: the profiles, a separator and the link to edit them. */
sealed interface ProfileDropdown {
  sealed interface Item : ProfileDropdown {
    val name: String
    val profile: Profile?

    /** The shell detected on the host; [profile] is null until it is known. */
    data class System(override val profile: Profile?) : Item {
      override val name: String get() = profile?.name ?: "System"
    }

    data class User(override val profile: Profile) : Item {
      override val name: String get() = profile.name
    }
  }

  data object Separator : ProfileDropdown

  data object EditProfiles : ProfileDropdown
}
