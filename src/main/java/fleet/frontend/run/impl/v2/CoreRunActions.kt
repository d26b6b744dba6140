package fleet.frontend.run.impl.v2

import fleet.frontend.actions.actions
import fleet.frontend.ui.triggers.RunActionId
import fleet.kernel.plugins.ContributionScope
import noria.model.ActionBuilder
import noria.model.ActionRegistrar
import noria.model.Presenter

/**
 * Registers the four core run actions, each keyed by its RunActionId id so triggers and
 * registrations match.
 */
object CoreRunActions : (ActionRegistrar) -> Unit {
  override fun invoke(actions: ActionRegistrar) {
    actions.action(RunActionId.RunInContext.id, "Run in Context", RunInContextAction)
    actions.action(RunActionId.Stop.id, "Stop", StopRunInContextAction)
    actions.action(RunActionId.Rerun.id, "Rerun", RerunAction)
    actions.action(RunActionId.RunCurrentFile.id, "Run Current File", RunCurrentFileAction)
  }
}

/** Runs the task, config or launch in focus (see [RunInContextBuilder]). */
internal val RunInContextAction: (ActionBuilder) -> Presenter = RunInContextBuilder

/** Stops the focused launch or run node, else the most recent active one (see [StopRunAction]). */
internal val StopRunInContextAction: (ActionBuilder) -> Presenter = StopRunAction

/** Runs the focused launch, run node or most recent config again (see [RestartRunAction]). */
internal val RerunAction: (ActionBuilder) -> Presenter = RestartRunAction

/** Registers [CoreRunActions]. */
fun ContributionScope.setupCoreRunActions() {
  actions(CoreRunActions)
}
