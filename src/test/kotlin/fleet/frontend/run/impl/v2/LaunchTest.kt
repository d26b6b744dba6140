/*
 * Launches run.json configurations the way the Run & Debug panel does, then follows each launch
 * through its steps, statuses and Output view. sh and runJson build the configuration file. launch
 * waits for the run.json provider to offer a Succeed state for a name, hands it to launchState,
 * and returns the resulting LaunchEntity. output cuts the screen down to that launch's Output
 * view. The tests then drive Stop, Rerun, run/stop and the parallel-run dialog on these launches.
 */
package fleet.frontend.run.impl.v2

import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.impl.v2.NoParallelRunEntity
import fleet.common.run.impl.v2.RecentTaskEntity
import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.frontend.layout.shownDialogs
import fleet.frontend.navigation.openViews
import fleet.frontend.run.api.RunOrigin
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.launchState
import fleet.frontend.run.api.v2.internal.tasksFlow
import fleet.frontend.run.api.v2.internal.withTaskProviderSession
import fleet.frontend.run.eventually
import fleet.frontend.run.impl.v2.provider.runJsonContext
import fleet.frontend.run.impl.v2.view.PtyOutputViewEntity
import fleet.frontend.run.withHost
import fleet.host.ExampleHost
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import noria.model.ActionContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LaunchTest {
  /**
   * extra is placed just before the closing brace, so it must start with a comma and hold further
   * JSON members.
   */
  private fun sh(name: String, script: String, extra: String = "") =
    """{"type": "command", "name": "$name", "program": "sh", "args": ["-c", "$script"]$extra}"""

  private fun runJson(vararg configurations: String) =
    mapOf(".fleet/run.json" to """{"configurations": [${configurations.joinToString(",\n")}]}""", "sub/.keep" to "")

  /** Launches the run.json configuration [name] from its task state, as the Run & Debug panel does. */
  private suspend fun ExampleHost.launch(name: String): LaunchEntity {
    // The block gives null until run.json has been parsed. It then opens a provider session, takes
    // the first result in which the named task is Succeed, and pairs that state with the whole
    // result.
    val (state, result) = eventually {
      val runJson = RunJsonConfigurationsEntity.all().firstOrNull() ?: return@eventually null
      withTaskProviderSession(runJsonContext, runJson) {
        tasksFlow(ActionContext(pluginScope)).first { r -> r.tasks.values.any { it.presentation.title == name && it.noExplicitModifiersValue is RunTaskState.Succeed } }
      }.let { r -> r.tasks.values.first { it.presentation.title == name }.noExplicitModifiersValue as RunTaskState.Succeed to r }
    }
    // launchState gives the launch's id; the test then waits for the entity with that id.
    val id = launchState(state, result, RunOrigin.GOTO_RUN)!!
    return eventually { LaunchEntity.byUID(id) }
  }

  /**
   * Gives the status of the first step titled title; it throws when no step has that title.
   */
  private fun LaunchEntity.status(title: String) = steps.first { it.taskPresentation.title == title }.status

  /** What the Output view of [launch] shows, its tab header first. */
  private fun ExampleHost.output(launch: LaunchEntity): String? =
    screen().split("== ").firstOrNull { part -> openViews().any { (it.content as? PtyOutputViewEntity)?.stateEntity?.launchId == launch.launchUid && part.startsWith("view: ${it.title}") } }

  @Test
  fun `a launched task runs after its dependencies in its dir with its environment, and its output and status reach its Output view`() = withHost(runJson(
    sh("main", "pwd; echo V=\$V", """, "workingDir": "sub", "environment": {"V": "x"}, "dependsOn": ["dep"]"""),
    sh("dep", "echo dep ran"),
  )) {
    val launch = launch("main")
    // The dependency is a step placed before the task that depends on it.
    assertEquals(listOf("dep", "main"), launch.steps.map { it.taskPresentation.title })
    // "exit code 0" is searched only after "V=x", so the match is main's exit, not dep's.
    val shown = eventually { output(launch)?.takeIf { "exit code 0" in it.substringAfter("V=x", "") } }
    // Checks the order across lines: dep's echo, then pwd printing sub under the workspace's real
    // path, then V=x.
    assertTrue(Regex("(?s)dep ran.*${workspace.toRealPath()}/sub.*V=x").containsMatchIn(shown), shown)
    assertTrue("terminal (runStatusSucceeded)" in shown, shown)
    assertEquals(RunNodeStatus.Finished(0), launch.status("main"))
    // it lands in the recent tasks, and the newest launch replaces the finished one
    val relaunch = launch("main")
    eventually { !launch.exists() && LaunchEntity.byUID(relaunch.launchUid) != null }
    // Descriptor ids carry a prefix before '/', which is stripped here. The two launches of main
    // leave only one recent entry.
    assertEquals(listOf("main"), RecentTaskEntity.all().map { it.context.selectedTaskId.descriptor.id.substringAfter('/') })
  }

  @Test
  fun `a failing command ends failed with its exit code, and its dependents don't run`() = withHost(runJson(
    sh("fail", "echo failing; exit 3"),
    sh("after", "echo must not run", """, "dependsOn": ["fail"]"""),
  )) {
    val launch = launch("after")
    // The dependent ends Aborted rather than failed; the check below also confirms that its echo
    // never shows.
    eventually { launch.status("after") == RunNodeStatus.Aborted }
    assertEquals(RunNodeStatus.Finished(3), launch.status("fail"))
    val shown = eventually { output(launch)?.takeIf { "exit code 3" in it } }
    assertTrue("runStatusFailed" in shown && "must not run" !in shown, shown)
  }

  @Test
  fun `Stop ends a running task and Rerun starts it again`() = withHost(runJson(sh("long", "echo started; sleep 30; echo never-here"))) {
    val launch = launch("long")
    // running: a progress bar and its status badge
    eventually { output(launch)?.takeIf { "started" in it && "[button] Stop" in it && "[progress]" in it && "runStatusRunning" in it } }
    command("click Stop")
    eventually { launch.status("long") == RunNodeStatus.Aborted }
    eventually { output(launch)?.takeIf { "runStatusStopped" in it && "[progress]" !in it } }
    // nothing of the script goes on
    delay(500)
    assertTrue("never-here" !in output(launch)!!)
    command("click Rerun")
    // The rerun is whichever launch is not the stopped one, taken once its step runs.
    val rerun = eventually { LaunchEntity.all().firstOrNull { it != launch }?.takeIf { it.status("long") == RunNodeStatus.Running } }
    eventually { output(rerun)?.takeIf { "started" in it } }
    command("action run/stop")
    eventually { rerun.status("long") != RunNodeStatus.Running }
    assertEquals(RunNodeStatus.Aborted, rerun.status("long"))
  }

  @Test
  fun `Rerun relaunches the newest of two tasks`() = withHost(runJson(sh("alpha", "echo alpha-ran"), sh("beta", "echo beta-ran"))) {
    launch("alpha")
    val beta = launch("beta")
    eventually { beta.status("beta") == RunNodeStatus.Finished(0) }
    command("open .fleet/run.json")
    // Rerun is issued from the run.json editor, and its reply's first line is STOP. It relaunches
    // beta, the newer of the two launches.
    assertEquals("STOP", command("action run/rerun")!!.lines().first())
    val rerun = eventually { LaunchEntity.all().firstOrNull { it != beta && it.steps.single().taskPresentation.title == "beta" } }
    eventually<Boolean> { rerun.status("beta") == RunNodeStatus.Finished(0) }
  }

  @Test
  fun `a second launch of a running task that may not run in parallel asks, and obeys the answer`() = withHost(runJson(
    sh("long", "echo started; sleep 30"), sh("parallel", "sleep 3", """, "allowParallelRun": true"""),
  )) {
    // one that may runs twice, unasked
    val parallel = listOf(launch("parallel"), launch("parallel"))
    eventually { parallel.all { it.status("parallel") == RunNodeStatus.Running } }
    // Runs of a task with allowParallelRun leave no NoParallelRunEntity behind.
    assertEquals(listOf(), NoParallelRunEntity.all().toList())
    val first = launch("long")
    eventually { first.status("long") == RunNodeStatus.Running }
    val second = launch("long")
    // A second launch of the running "long" task shows a dialog that offers Stop and Rerun.
    eventually { shownDialogs().any { "Stop and Rerun" in it.toString() } }
    command("pick 1") // Cancel
    // Cancel aborts the new launch and leaves the first one running.
    eventually { second.status("long") == RunNodeStatus.Aborted }
    assertEquals(RunNodeStatus.Running, first.status("long"))
    val third = launch("long")
    eventually { shownDialogs().any { "Stop and Rerun" in it.toString() } }
    command("pick 2") // Stop and Rerun
    // Stop and Rerun aborts the first launch and runs the new one.
    eventually { third.status("long") == RunNodeStatus.Running && first.status("long") == RunNodeStatus.Aborted }
    eventually { output(third)?.takeIf { "started" in it } }
    // Stops the remaining sleep 30 before the test ends.
    command("action run/stop")
  }
}
