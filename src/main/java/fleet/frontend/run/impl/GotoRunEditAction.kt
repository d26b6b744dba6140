/*
 * Action callback that ignores the PerformScope it receives and passes its stored item and plugin
 * scope to onEditAction.
 */
package fleet.frontend.run.impl

import fleet.kernel.plugins.PluginScope
import noria.model.PerformScope

internal class GotoRunEditAction(private val item: GotoRunItem, private val pluginScope: PluginScope) : (PerformScope) -> Unit {
  override fun invoke(scope: PerformScope) {
    onEditAction(item, pluginScope)
  }
}
