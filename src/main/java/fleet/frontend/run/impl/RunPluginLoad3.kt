package fleet.frontend.run.impl

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.run.impl.terminal.profile.navigateToDefaultTerminalProfileSetting
import kotlinx.coroutines.launch
import noria.model.ActionBuilder
import noria.model.Presenter

fun ActionBuilder.defaultTerminalProfileAction(): Presenter {
    val window = required(FleetDataKeys.window)
    return callback {
        // Runs in a launched coroutine so the callback returns without waiting for navigation.
        coroutineScope.launch {
            navigateToDefaultTerminalProfileSetting(window.value)
        }
    }
}
