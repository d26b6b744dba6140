package fleet.frontend.run.impl

import fleet.frontend.run.impl.terminal.canOpenTerminal
import noria.model.ActionContext
import noria.model.ActionPresentation

// Drops the presentation when no terminal can be opened
val openTerminalPresentation: (ActionContext, ActionPresentation) -> ActionPresentation? = { _, defaultPresentation ->
    defaultPresentation.takeIf { run { canOpenTerminal() } }
}
