/*
 * Wraps project-root activation as a click handler. Invoking it starts a saga in the plugin scope,
 * passing the root entity, and activates that root inside a change block. The extension at the
 * bottom builds a handler and runs it at once on the receiving HandlerScope.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.activateProjectRoot
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga

import noria.ui.events.HandlerScope

internal class ActivateButtonHandler(
  private val pluginScope: PluginScope,
  private val projectRootEntity: SharedProjectRootEntity,
) : Function1<HandlerScope, Unit> {
  override fun invoke(handlerScope: HandlerScope) {
    pluginScope.saga(projectRootEntity) {
      // The activation call sits inside change, so it runs as a single transaction.
      change {
        activateProjectRoot(projectRootEntity)
      }

    }
  }
}

/** Activates (opens) the project root [projectRootEntity]. */
internal fun HandlerScope.activateProjectRoot(pluginScope: PluginScope, projectRootEntity: SharedProjectRootEntity) =
  ActivateButtonHandler(pluginScope, projectRootEntity)(this)
