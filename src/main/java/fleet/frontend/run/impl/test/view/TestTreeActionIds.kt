/*
 * Maps each test tree action to its registered ActionId string.
 */
package fleet.frontend.run.impl.test.view

import noria.model.ActionId

internal enum class TestTreeActionIds(id: String) {
  Open("run/test/open-context-menu"),
  StopTest("run/test/stop-node"),
  ShowComparisonFailure("run/test/show-comparison-failure"),
  RerunFailed("run/test/rerun-failed-tests");
  val id = ActionId(id)
}
