package fleet.frontend.run.impl

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.localHostId
import fleet.frontend.run.impl.terminal.profile.navigateToTerminalProfileSetting
import fleet.frontend.run.impl.terminal.terminalHostCandidates
import kotlinx.coroutines.launch
import noria.model.ActionBuilder
import noria.model.Presenter

fun ActionBuilder.editTerminalProfilesAction(): Presenter {
    val window = required(FleetDataKeys.window)
    return callback {
        coroutineScope.launch {
            // Falls back to the local host when no terminal host candidate is available
            val hostId = terminalHostCandidates().firstOrNull()?.hostId ?: localHostId
            // Only the first candidate is used, so candidate order decides which host's profile
            // settings open.
            navigateToTerminalProfileSetting(hostId, window.value)
        }
    }
}
