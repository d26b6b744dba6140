package fleet.frontend.run.impl.view

import fleet.common.run.api.RunNodeEntity
import fleet.common.services.DocumentServiceInfoEntity
import fleet.frontend.navigation.openViews
import fleet.frontend.run.eventually
import fleet.frontend.run.withHost
import fleet.host.ExampleHost
import kotlin.test.Test
import kotlin.test.assertTrue

/** A v1 script that runs until the file `done` shows up, then fails. */
internal val v1Script = mapOf(
  ".fleet/settings.json" to """{"run.v2.enabled": false}""",
  "run.sh" to "#!/bin/sh\necho v1 ran\nwhile [ ! -e done ]; do sleep 0.1; done\nexit 1\n",
)

/** Runs run.sh (v1) from its editor; gives its new run node. */
internal suspend fun ExampleHost.runV1Script(): RunNodeEntity {
  workspace.resolve("run.sh").toFile().setExecutable(true)
  command("open run.sh")
  eventually { DocumentServiceInfoEntity.all().isNotEmpty() }
  val before = RunNodeEntity.all()
  command("action run/run-in-context")
  return eventually { (RunNodeEntity.all() - before).singleOrNull() }
}

/** What the run tab of [title] shows. */
internal fun runTab(title: String): String? =
  openViews().firstOrNull { it.viewType.id == runTabViewTypeId.id && it.title == title }?.renderUi()?.render("")

class RunNodeViewTest {
  @Test
  fun `a run tab shows its test trees beside its output and progress, picking a test shows its output, filters hide tests`() = withHost(v1Script) {
    runV1Script()
    command("test passed math/adds")
    command("test failed math/divides")
    val shown = eventually { runTab("run.sh")?.takeIf { "divides [failed]" in it && "v1 ran" in it } }
    // the trees (suites count no tests), then the progress and the output of the run
    assertTrue(Regex("(?s)failed tests only \\(1\\).*passed tests only \\(1\\).*math \\[failed].*  adds \\[passed].*divides.*\\[progress].*v1 ran").containsMatchIn(shown), shown)
    // once over, the run shows no progress
    workspace.resolve("done").toFile().createNewFile()
    eventually { runTab("run.sh")?.takeIf { "[progress]" !in it && "v1 ran" in it } }
    command("click divides")
    // the test's own output (none) replaces the run's
    eventually { runTab("run.sh")?.takeIf { "v1 ran" !in it } }
    command("click testFailed")
    val failedOnly = eventually { runTab("run.sh")?.takeIf { "Show all" in it } }
    assertTrue("math [failed]" in failedOnly && "adds" !in failedOnly, failedOnly)
  }
}
