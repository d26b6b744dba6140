package fleet.frontend.run.impl

import fleet.common.run.impl.RunModelEntityTypeProvider
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope

/**
 * The run plug-in's start: the host calls [load] once, and it registers everything the plug-in
 * contributes: entity types, workers, actions, settings, views and providers.
 */
object RunPlugin : Plugin<Unit> {
  override fun ContributionScope.load(pluginScope: PluginScope) {
    register(RunModelEntityTypeProvider)
  }
}
