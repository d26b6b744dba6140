package fleet.frontend.run.impl

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.frontend.actions.windowEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.show
import fleet.frontend.layout.window
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.ViewTypeEntity
import fleet.frontend.run.impl.terminal.openTerminalAction
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.navigation.common.api.terminalViewTypeId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import noria.model.ActionContext
import noria.model.Propagate

// Shows the terminal already present in this window, or opens a new one
fun showOrOpenTerminal(pluginScope: PluginScope): CoroutineScope.(ActionContext) -> Propagate = { ctx ->
    launch {
        val window = ctx.windowEntity
        // Reuses the first terminal view in this window; a missing view type counts as no
        // terminal.
        val existing = ViewTypeEntity.byId(terminalViewTypeId)?.let { ViewEntity.viewTypeAttr.entities(it) }?.firstOrNull { it.window() == window }
        if (existing == null)
            openTerminalAction(pluginScope, ctx, false)
        else
            change {
                // Rechecked inside change since either entity may be gone after the lookup; then
                // nothing is shown.
                if (existing.exists() && window.exists()) existing.show(ShowOpts(requestFocus = true, window = window))
            }
    }
    Propagate.STOP
}
