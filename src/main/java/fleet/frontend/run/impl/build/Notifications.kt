package fleet.frontend.run.impl.build

import fleet.api.BuildProgressId
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.navigate

// Returns true when the build output view was shown.
suspend fun showBuildDetails(progressId: BuildProgressId): Boolean =
  navigate(
    buildOutputViewTypeId,
    BuildOutputViewLocation(progressId),
    ShowOpts(requestFocus = true, activate = true, window = lastFocusedWindow())
  ) != null
