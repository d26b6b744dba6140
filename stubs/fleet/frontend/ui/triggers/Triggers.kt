// Stand-in for the host's run and debug action ids (fleet.frontend.ui.triggers).
package fleet.frontend.ui.triggers

import noria.model.ActionId

enum class RunActionId(raw: String) {
  RunInContext("run/run-in-context"),
  Stop("run/stop"),
  Rerun("run/rerun"),
  RunCurrentFile("run/run-current-file");

  val id = ActionId(raw)
}

enum class DebugActionIds(raw: String) {
  DebugInContext("run/debug-in-context");

  val id = ActionId(raw)
}
