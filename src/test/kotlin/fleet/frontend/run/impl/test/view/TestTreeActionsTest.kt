/*
 * Drives the test tree of a v1 script run. Tests are reported through host test commands, a node
 * is selected by clicking its name, and actions then act on that node. reportTests waits for the
 * reported tests to show in the run tab before returning. rerunFailed waits for the rerun entity
 * it creates, so later steps see a settled tree.
 */
package fleet.frontend.run.impl.test.view

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.impl.test.FailedTestNodeRerunEntity
import fleet.common.run.impl.test.RerunTestNodeContextEntity
import fleet.compose.theme.components.MenuItem
import fleet.frontend.run.api.test.testContextActions
import fleet.frontend.run.eventually
import fleet.frontend.run.impl.view.runTab
import fleet.frontend.run.impl.view.runV1Script
import fleet.frontend.run.impl.view.v1Script
import fleet.frontend.run.withHost
import fleet.host.ExampleHost
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.TaskType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TestTreeActionsTest {
  private suspend fun ExampleHost.reportTests(vararg tests: String) {
    // Each entry is sent as one host test command. The helper then waits until the last test's
    // leaf name, after its last '/', shows in the run.sh tab.
    tests.forEach { command("test $it") }
    eventually { runTab("run.sh")?.takeIf { tests.last().substringAfterLast('/') in it } }
  }

  /** The rerun of the failed tests of the tab, once it runs (or, when [ended], once it is over). */
  private suspend fun ExampleHost.rerunFailed(ended: Boolean = false): RunNodeEntity {
    // Snapshots the existing rerun contexts, so only the one this action creates is picked up.
    val before = RerunTestNodeContextEntity.all()
    command("action run/test/rerun-failed-tests")
    // The takeIf compares "not running" with ended. With ended false, the node is taken while it
    // runs; with ended true, only once it has stopped.
    return eventually {
      (RerunTestNodeContextEntity.all() - before).singleOrNull()?.runTaskRequestEntity?.runNodeEntity
        ?.takeIf { (it.status != RunNodeStatus.Running) == ended }
    }
  }

  @Test
  fun `stop test stops the run of a selected running test, and the rerun of a selected failed test`() = withHost(v1Script) {
    val run = runV1Script()
    // Three tests with statuses passed, failed and running; only io/reads is still running.
    reportTests("passed math/adds", "failed math/divides", "running io/reads")
    command("click adds")
    // a finished test has no run to stop
    assertTrue(command("action run/test/stop-node")!!.startsWith("CONTINUE"))
    assertEquals(RunNodeStatus.Running, run.status)
    command("click reads")
    command("action run/test/stop-node")
    eventually { run.status == RunNodeStatus.Aborted }
    val rerun = rerunFailed()
    // Only the failed test, divides, is taken into the rerun.
    assertEquals(listOf("divides"), RerunTestNodeContextEntity.all().single().originalTestNodeEntities.map { it.name })
    command("click divides")
    // With the failed test selected while its rerun runs, stop-node stops that rerun.
    command("action run/test/stop-node")
    eventually<Boolean> { rerun.status == RunNodeStatus.Aborted }
  }

  @Test
  fun `a failed test shows the output of its failed rerun, and its context menu the actions contributed for its task type`() = withHost(v1Script) {
    workspace.resolve("done").toFile().createNewFile()
    runV1Script()
    reportTests("failed math/divides")
    command("click divides")
    // Right after clicking divides, the tab no longer shows the script's "v1 ran" output.
    eventually { runTab("run.sh")?.takeIf { "v1 ran" !in it } }
    // The rerun finishes with exit code 1.
    assertEquals(RunNodeStatus.Finished(1), rerunFailed(ended = true).status)
    eventually { FailedTestNodeRerunEntity.all().isNotEmpty() && "v1 ran" in runTab("run.sh")!! }

    val picked = mutableListOf<String>()
    val item = { name: String -> MenuItem(name) { picked += name } }
    // Contributions for the command-line task type get priorities 1 and 2. The one for another
    // task type must not appear in the menu.
    contributions.testContextActions(CommandLineTask.TYPE, priority = 1) { listOf(item("Debug Test")) }
    contributions.testContextActions(CommandLineTask.TYPE, priority = 2) { listOf(item("Copy Name")) }
    contributions.testContextActions(TaskType("other")) { listOf(item("Other")) }
    command("action run/test/open-context-menu")
    val menu = runTab("run.sh")!!
    // The higher-priority "Copy Name" is listed before "Debug Test", and the other type's "Other"
    // is absent.
    assertTrue(Regex("(?s)Copy Name.*Debug Test").containsMatchIn(menu) && "Other" !in menu, menu)
    command("click Debug Test")
    assertEquals(listOf("Debug Test"), picked)
    // Picking an item runs only its own callback and closes the menu.
    assertTrue("Copy Name" !in runTab("run.sh")!!)
  }
}
