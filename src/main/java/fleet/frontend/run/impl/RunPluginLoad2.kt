package fleet.frontend.run.impl

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.run.impl.terminal.TerminalFileAddress
import fleet.frontend.run.impl.terminal.canOpenTerminal
import fleet.frontend.run.impl.terminal.openTerminalAt
import fleet.frontend.ui.gotoPanel.REVEAL_IN_INTERNAL_ACTION_TAG
import kotlinx.coroutines.launch
import noria.model.ActionBuilder
import noria.model.Presenter

fun ActionBuilder.revealInTerminalAction(): Presenter {
    // Any of these names finds the same action.
    nameAliases("Reveal in Terminal", "Show in Terminal", "Select in Terminal")
    tags(REVEAL_IN_INTERNAL_ACTION_TAG)

    val terminalFileAddress = required(TerminalFileAddress)
    val window = required(FleetDataKeys.window)

    // Hidden entirely when no terminal can be opened
    return dynamic {
        if (!canOpenTerminal()) {
            setHidden(true)
        } else {
            callback {
                // Launched so the callback returns at once; the address and window values are read
                // when the coroutine runs, not when the action is presented.
                coroutineScope.launch {
                    openTerminalAt(terminalFileAddress.value, window.value)
                }
            }
        }
    }
}
