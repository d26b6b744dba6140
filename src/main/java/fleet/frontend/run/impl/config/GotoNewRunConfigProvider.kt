/*
 * Supplies a goto panel that lists file addresses from a reactive query and creates a new run
 * configuration file at the one the user confirms. The companion acts as the factory: it fixes the
 * panel's labels and builds a provider with the plugin scope of the current composition, which
 * onConfirm later passes on.
 */
package fleet.frontend.run.impl.config

import androidx.compose.runtime.Composable

import fleet.api.FileAddress
import fleet.compose.theme.ThemeKey
import fleet.frontend.localPluginScope
import fleet.frontend.icons.IconKeys
import fleet.frontend.ui.gotoPanel.GotoProvider
import fleet.frontend.ui.gotoPanel.GotoProviderFactory
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import noria.NoriaContext
import noria.model.ActionContext
import noria.ui.layout.OverlayHostKey

class GotoNewRunConfigProvider(val pluginScope: PluginScope) : GotoRunConfigProvider(){
    companion object : GotoProviderFactory<GotoRunConfigProvider.Result> {
        override val name: String
            get() = "Create Run Configurations"
        override val plaqueText: String?
            get() = null
        
        override val NoriaContext.placeholderText: String
            get() = "Select project to create run.json"
        
        @Composable
        override fun NoriaContext.createProvider(actionContext: ActionContext): GotoProvider<GotoRunConfigProvider.Result> {
            // The plugin scope is taken from the composition local when the provider is created
            // and stays fixed for this provider's life.
            val pluginScope = localPluginScope.current
            return GotoNewRunConfigProvider(pluginScope)
        }
    }

    /**
     * An anonymous object, so each provider instance has its own host key, equal only to itself.
     */
    override val hostKey: OverlayHostKey = object : OverlayHostKey {}

    override val icon: ThemeKey<String> = IconKeys.add

    override suspend fun queryFileAddresses(): Flow<List<OrderedFileAddress>> {
        // Each emission of query matches is unwrapped to its value, the ordered list of file
        // addresses.
        return query { fileAddressesQuery() }.matchesFlow().map { ms ->
            ms.value
        }
    }

    override fun FileAddress.onConfirm() {
        createNewRunConfigFile(this, pluginScope = pluginScope)
    }
}
