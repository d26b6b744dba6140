package fleet.frontend.run.impl.v2.gotoPanel

import androidx.compose.runtime.Composable

import fleet.api.FileAddress
import fleet.compose.theme.ThemeKey
import fleet.frontend.LocalPluginScope
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.impl.config.GotoRunConfigProvider
import fleet.frontend.ui.gotoPanel.GotoProvider
import fleet.frontend.ui.gotoPanel.GotoProviderFactory
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.kernel.saga

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import noria.NoriaContext
import noria.model.ActionContext
import noria.ui.layout.OverlayHostKey

internal class AddConfigToRunJsonGoToProvider(val pluginScope: PluginScope, val config: ConfigToAdd) :
    GotoRunConfigProvider() {
  /**
   * Confirmation is launched as a saga in the plugin's scope rather than run inline in this
   * callback.
   */
  override fun FileAddress.onConfirm() {
    pluginScope.saga {
      confirmConfig(this@onConfirm, config)
    }
  }

  /**
   * A fresh anonymous key per provider instance, so no two providers share an overlay host.
   */
  override val hostKey: OverlayHostKey = object : OverlayHostKey {}
  override val icon: ThemeKey<String> = IconKeys.edit

  /**
   * Re-emits whenever the query's matches change; only the current list of addresses is passed on.
   */
  override suspend fun queryFileAddresses(): Flow<List<OrderedFileAddress>> = query {
    possibleRunJsonRoots()
  }.matchesFlow().map { it.value }

  companion object : GotoProviderFactory<GotoRunConfigProvider.Result> {
    override val name: String = "Select run.json file"

    override val plaqueText: String? = null

    override val NoriaContext.placeholderText: String
      get() = "Select project to create or edit run.json"

    @Composable
    override fun NoriaContext.createProvider(actionContext: ActionContext): GotoProvider<GotoRunConfigProvider.Result> {
      val pluginScope = LocalPluginScope.current
      // Throws IllegalArgumentException when the action context carries no config, since there is
      // nothing to add.
      return AddConfigToRunJsonGoToProvider(pluginScope, requireNotNull(actionContext.get(configDataKey)))
    }
  }
}
