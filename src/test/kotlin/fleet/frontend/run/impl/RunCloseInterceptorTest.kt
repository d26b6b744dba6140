package fleet.frontend.run.impl

import fleet.common.run.api.RunNodeStatus
import fleet.frontend.run.impl.view.runV1Script
import fleet.frontend.run.impl.view.v1Script
import fleet.frontend.run.withHost
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RunCloseInterceptorTest {
  @Test
  fun `quitting or closing the workspace while a task runs asks first, keeps it on cancel and stops it on yes`() = withHost(v1Script) {
    val run = runV1Script()
    val asked = command("quit")!!
    assertTrue("Stop Running Configuration: Do you want to stop the run configuration `run.sh` and quit Fleet? [1] Cancel [2] Stop and Quit Fleet" in asked, asked)
    assertTrue(command("pick 1")!!.startsWith("close cancelled"))
    assertEquals(RunNodeStatus.Running, run.status)
    assertTrue("[2] Stop and Close Workspace" in command("close")!!)
    assertNull(command("pick 2"))
    assertEquals(RunNodeStatus.Aborted, run.status)
    // with nothing running, it closes at once
    assertNull(command("quit"))
  }
}
