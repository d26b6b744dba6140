/*
 * Drives v1 run configurations through the example host with run v2 turned off in the workspace
 * settings. It opens an executable shell script and fires the run-in-context, rerun and stop
 * actions as commands, then watches the statuses of the RunNodeEntity records. Every step waits
 * with eventually, because the actions take effect asynchronously.
 */
package fleet.frontend.run.api

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.services.DocumentServiceInfoEntity
import fleet.frontend.run.eventually
import fleet.frontend.run.withHost
import kotlin.test.Test
import kotlin.test.assertEquals

class RunConfigNodeTest {
  @Test
  fun `with run v2 off, Run in Context runs the v1 configuration at the caret, Rerun stops it and runs it again, Stop stops it`() = withHost(mapOf(
    ".fleet/settings.json" to """{"run.v2.enabled": false}""", "run.sh" to "#!/bin/sh\necho v1 ran; sleep 30\n",
  )) {
    // The script must be executable to run, and its 30 second sleep keeps it Running while rerun
    // and stop arrive.
    workspace.resolve("run.sh").toFile().setExecutable(true)
    command("open run.sh")
    // Run in Context acts on the caret's document, so the test waits until the opened document is
    // known before firing it.
    eventually { DocumentServiceInfoEntity.all().isNotEmpty() }
    command("action run/run-in-context")
    val first = eventually { RunNodeEntity.all().singleOrNull()?.takeIf { it.status == RunNodeStatus.Running } }
    command("action run/rerun")
    // Rerun must make a new node: this waits for exactly one running node that is not the first.
    val second = eventually { RunNodeEntity.all().singleOrNull { it != first && it.status == RunNodeStatus.Running } }
    // By the time the second node runs, the first has already been aborted, so rerun stops before
    // it starts again.
    assertEquals(RunNodeStatus.Aborted, first.status)
    command("action run/stop")
    eventually<Boolean> { second.status == RunNodeStatus.Aborted }
  }
}
