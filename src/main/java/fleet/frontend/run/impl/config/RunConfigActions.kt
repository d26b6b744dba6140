/*
 * Run configuration actions, each wrapping its raw string as an ActionId.
 */
package fleet.frontend.run.impl.config

import noria.model.ActionId

internal enum class RunConfigActions(rawId: String) {
  ToggleSmartMode("run/toggle-smart-mode");

  val id = ActionId(rawId)
}
