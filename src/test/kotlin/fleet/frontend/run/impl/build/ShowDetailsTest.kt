/*
 * Checks how build output views are opened. The first test creates two shared BuildProgressEntity
 * records, then opens their output through the import-details action and through the action of the
 * failed-import smart mode problem. It counts the open views of the build output type, and an
 * unknown build id must open nothing. The second test runs a failing build command and reads the
 * markup of its rendered output.
 */
package fleet.frontend.run.impl.build

import com.jetbrains.rhizomedb.get
import fleet.api.BuildProgressId
import fleet.common.run.impl.build.BuildProgressEntity
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.navigation.openViews
import fleet.frontend.run.eventually
import fleet.frontend.run.withHost
import fleet.kernel.change
import fleet.kernel.deprecatedUid
import fleet.kernel.shared
import fleet.plugins.smartMode.common.impl.SmartModeProblem
import fleet.plugins.smartMode.common.impl.failedImportSmartModeProblem
import fleet.plugins.smartMode.frontend.api.SmartModeProblemActionEntity
import noria.model.ActionContext
import noria.model.FleetActionIds
import noria.model.performAction
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ShowDetailsTest {
  @Test
  fun `Show Details and the Details of a failed import open the build's output, a progress with no build opens none`() = withHost {
    // builds as the back end reports them
    val (import, rebuild) = change { shared { listOf("Import", "Rebuild").map { t -> new(BuildProgressEntity) { it[BuildProgressEntity.titleAttr] = t } } } }
    // A lambda, so each call reads the views open at that moment.
    val buildViews = { openViews().filter { it.viewType.id == buildOutputViewTypeId.id }.map { it.title } }
    // The action takes the build from the context key, as a BuildProgressId made from the entity's
    // uid.
    ActionContext(pluginScope).put(FleetDataKeys.buildProgress, BuildProgressId(import.deprecatedUid().id))
      .performAction(FleetActionIds.ShowProjectImportDetails.id)
    eventually { buildViews() == listOf("Import") }
    // Exactly one action is registered for the failed-import problem; it takes the build id from
    // the SmartModeProblem, here the Rebuild one.
    val details = SmartModeProblemActionEntity.all().single { it[SmartModeProblemActionEntity.smartModeProblemIdAttr] == failedImportSmartModeProblem }
    details[SmartModeProblemActionEntity.actionAttr].perform(SmartModeProblem(failedImportSmartModeProblem, BuildProgressId(rebuild.deprecatedUid().id)))
    eventually { buildViews() == listOf("Import", "Rebuild") }
    // An id with no build behind it makes showBuildDetails return false, and the view count stays
    // at two.
    assertFalse(showBuildDetails(BuildProgressId("no-build")))
    assertEquals(2, buildViews().size)
  }

  @Test
  fun `the Details of a failed build show its output with the error header and file links marked`() = withHost(mapOf("src/A.kt" to "a\nb\nc\n")) {
    val file = workspace.resolve("src/A.kt")
    // The shell command prints an error header and a path:3:5 reference into A.kt, then exits with
    // 1, which the notification reports.
    assertTrue("notification 1: Build failed with exit code 1" in command("build echo '* What went wrong:'; echo '$file:3:5 unresolved'; exit 1")!!)
    command("press 1 Details")
    // Waits until the file reference is rendered as a link; the header line is then expected in
    // red terminal text.
    val shown = eventually { screen().takeIf { "[markup] link: $file:3:5" in it } }
    assertTrue("[markup] text (terminal.ansi.text.red): * What went wrong:" in shown, shown)
  }
}
