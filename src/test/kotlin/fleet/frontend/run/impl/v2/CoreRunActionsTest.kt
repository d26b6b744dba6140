/*
 * Checks the launches that the run actions create for the current file and for the configuration
 * under the caret. The first test waits for the file's task providers to report a task before
 * acting, so the action finds that task. The last step checks the notification shown for a file
 * that has no task.
 */
package fleet.frontend.run.impl.v2

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.impl.v2.RunJsonTaskEntity
import fleet.frontend.run.eventually
import fleet.frontend.run.impl.v2.provider.CurrentFileSessionEntity
import fleet.frontend.run.impl.v2.provider.ProvidedRunTaskEntity
import fleet.frontend.run.withHost
import kotlin.test.Test
import kotlin.test.assertEquals

class CoreRunActionsTest {
  @Test
  fun `Run Current File and Run in Context launch the file's task, and say so when there is none`() = withHost(mapOf(
    "run.sh" to "#!/bin/sh\necho ran\n", "notes.txt" to "nothing to run here",
  )) {
    // run.sh is made executable so it can run as a script.
    workspace.resolve("run.sh").toFile().setExecutable(true)
    command("open run.sh")
    // the current file's task providers have reported its task
    eventually { CurrentFileSessionEntity.singleOrNull()?.session?.lifetimes?.any { entities(ProvidedRunTaskEntity.providerLifetimeAttr, it).isNotEmpty() } }
    command("action run/run-current-file")
    val launch = eventually { LaunchEntity.all().singleOrNull()?.takeIf { it.steps.single().status == RunNodeStatus.Finished(0) } }
    assertEquals("run.sh", launch.steps.single().taskPresentation.title)
    // Run in Context on the same file launches it again. The first launch entity goes away, and a
    // new single launch finishes with 0.
    command("action run/run-in-context")
    eventually { !launch.exists() && LaunchEntity.all().singleOrNull()?.steps?.single()?.status == RunNodeStatus.Finished(0) }
    command("open notes.txt")
    // notes.txt has no task, so the action only shows a notification.
    command("action run/run-in-context")
    eventually<Boolean> { "notification: No run configurations" in screen() }
  }

  @Test
  fun `Run in Context launches the configuration under the caret in run json`() = withHost(mapOf(".fleet/run.json" to """{"configurations": [
    {"type": "command", "name": "alpha", "program": "echo", "args": ["a"]},
    {"type": "command", "name": "beta", "program": "echo", "args": ["b"]}
  ]}""")) {
    eventually { RunJsonTaskEntity.all().count() == 2 }
    command("open .fleet/run.json:3:10")
    command("action run/run-in-context")
    assertEquals("beta", eventually { LaunchEntity.all().singleOrNull() }.steps.single().taskPresentation.title)
  }
}
