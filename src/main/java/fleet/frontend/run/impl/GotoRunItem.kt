package fleet.frontend.run.impl

import fleet.common.run.api.RunConfigEntity
import fleet.frontend.run.api.RunOrigin
import fleet.frontend.run.api.runConfigNode
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.model.Action
import noria.model.performAction
import noria.ui.events.HandlerScope

/** An item of the v1 Run panel: a configuration to run, or an action. */
sealed class GotoRunItem : Runnable {
  abstract val title: String

  /** A runnable configuration; [runTool] names what runs it. */
  data class Good(
    val runConf: RunConfigEntity,
    val pluginScope: PluginScope,
    override val title: String,
    val subtitle: String,
    val runTool: String,
  ) : GotoRunItem() {
    override fun HandlerScope.run(debug: Boolean) {
      pluginScope.saga(runConf) {
        runConfigNode(runConf, debug, RunOrigin.GOTO_RUN)
      }
    }
  }

  data class ActionEntry(override val title: String, val action: Action) : GotoRunItem() {
    override fun HandlerScope.run(debug: Boolean) {
      actionContext.performAction(action)
    }
  }
}

/** Runs a v1 Run panel item, without the debugger. */
fun HandlerScope.runV1(runnable: Runnable) {
  with(runnable) { run(debug = false) }
}
