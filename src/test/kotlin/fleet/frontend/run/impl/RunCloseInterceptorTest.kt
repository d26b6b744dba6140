/*
 * Checks the confirmation shown when quitting or closing the workspace while tasks run. A v1
 * script run and a run v2 launch from a run.json are both used. command returns the prompt text,
 * or null when the close goes ahead without asking, and "pick" answers the prompt by option
 * number.
 */
package fleet.frontend.run.impl

import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.v2.LaunchEntity
import fleet.frontend.run.eventually
import fleet.frontend.run.impl.view.runV1Script
import fleet.frontend.run.impl.view.v1Script
import fleet.frontend.run.withHost
import kotlinx.coroutines.launch
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RunCloseInterceptorTest {
  /**
   * The unusual sleep length lets the spawned process be found later among all system processes by
   * its command line.
   */
  private val runJson = ".fleet/run.json" to """{"configurations": [{"type": "command", "name": "v2", "program": "sh", "args": ["-c", "sleep 37"]}]}"""

  @Test
  fun `quitting or closing the workspace while tasks run asks first, keeps them on cancel and stops them on yes`() = withHost(v1Script + runJson) {
    val run = runV1Script()
    // The !! makes the test fail if quit closed at once instead of asking.
    val asked = command("quit")!!
    assertTrue("Stop Running Configuration: Do you want to stop the run configuration `run.sh` and quit Fleet? [1] Cancel [2] Stop and Quit Fleet" in asked, asked)
    // Option 1 cancels the quit, and the v1 run must keep running.
    assertTrue(command("pick 1")!!.startsWith("close cancelled"))
    assertEquals(RunNodeStatus.Running, run.status)
    // a run v2 launch too
    pluginScope.launch { command("run v2") }
    // Waits for the single launch whose only step is running.
    val launch = eventually { LaunchEntity.all().singleOrNull()?.takeIf { it.steps.singleOrNull()?.status == RunNodeStatus.Running } }
    // With the v1 run and the v2 launch both running, the prompt counts two configurations and
    // names neither.
    assertTrue("Stop 2 Running Configurations: Do you want to stop the 2 run configurations and close workspace? [1] Cancel [2] Stop and Close Workspace" in command("close")!!)
    // Choosing Stop closes without a further prompt, hence null.
    assertNull(command("pick 2"))
    assertEquals(RunNodeStatus.Aborted, run.status)
    // Stopping removes the launch entity altogether rather than only changing its status.
    assertTrue(!launch.exists())
    // The child process must be gone too; a process whose command line is unavailable counts as an
    // empty string and never matches.
    eventually { ProcessHandle.allProcesses().noneMatch { "sleep 37" in it.info().commandLine().orElse("") } }
    // with nothing running, it closes at once
    assertNull(command("quit"))
  }
}
