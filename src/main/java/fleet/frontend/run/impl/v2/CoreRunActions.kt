package fleet.frontend.run.impl.v2

import fleet.frontend.ui.triggers.RunActionId
import noria.model.ActionRegistrar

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
