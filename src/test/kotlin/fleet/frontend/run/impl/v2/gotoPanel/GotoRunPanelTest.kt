/*
 * Drives the Run & Debug goto panel and a Run Anything command on an example host. files writes a
 * run.json and a hello.sh script. openPanel makes the script executable, opens the panel, and
 * waits for a given row count. rows reads group labels and numbered rows from the rendered panel,
 * and pickLaunching picks a row until a launch appears. The tests cover listing and filtering,
 * launching, the Edit and Edit a Copy dot actions with one and two project roots, and a provider
 * registered through projectRunAnythingProvider.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import com.jetbrains.rhizomedb.changeStore
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.v2.LaunchEntity
import fleet.frontend.localHostId
import fleet.frontend.run.api.v2.ExpandedGroup
import fleet.frontend.run.api.v2.ProvidedTask
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.TasksSubscription
import fleet.frontend.run.api.v2.projectRunAnythingProvider
import fleet.frontend.run.eventually
import fleet.frontend.run.withHost
import fleet.frontend.ui.gotoPanel.openGotoPanel
import fleet.host.ExampleHost
import fleet.kernel.Durable
import fleet.protocol.run.v2.CommandLineTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.util.Either
import fleet.util.UID
import fleet.util.async.resourceOf
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.Serializable
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals

class GotoRunPanelTest {
  /**
   * text defaults to name, so echo("build") prints "build".
   */
  private fun echo(name: String, text: String = name) = """{"type": "command", "name": "$name", "program": "echo", "args": ["$text"]}"""

  private fun files(vararg configurations: String) = mapOf(
    ".fleet/run.json" to "{\n  \"configurations\": [\n    ${configurations.joinToString(",\n    ")}\n  ]\n}\n",
    "hello.sh" to "#!/bin/sh\necho hello\n",
  )

  /** The group headers and the numbered rows of the open goto panel. */
  private fun rows(): List<String?> = openGotoPanel()?.render()?.walk()?.filter { it.kind == "row" || it.kind == "label" && it.text != null }?.map { it.text }?.toList().orEmpty()

  /** Opens the Run & Debug panel, on a workspace whose `hello.sh` is a project task; gives its rows once there are [count]. */
  private suspend fun ExampleHost.openPanel(count: Int): List<String?> {
    // hello.sh is made executable before the panel opens, so it is listed as a project task.
    workspace.resolve("hello.sh").toFile().setExecutable(true)
    command("action run/show-goto-run-panel")
    return eventually { rows().takeIf { it.size == count } }
  }

  /** Picks row [n] until it launches (a row is only launched once its task can run). */
  private suspend fun ExampleHost.pickLaunching(n: Int): LaunchEntity = eventually { command("pick $n"); LaunchEntity.all().singleOrNull() }

  @Test
  fun `the panel lists the run json configurations and the project's tasks under their groups, and the query keeps the matching rows`() =
    withHost(files(echo("build"), echo("test all"))) {
      // Group headers show the workspace folder's name.
      val ws = workspace.fileName.toString()
      // Six rows: a header, the two run.json entries, a header again, the project's hello.sh, and
      // a Smart Mode row. Numbering runs on across groups.
      assertEquals(listOf(ws, "1. build", "2. test all", ws, "3. hello.sh", "4. Enable Smart Mode to run all configurations"), openPanel(6))
      // the row under the cursor shows its Run button and its dot actions
      val first = openGotoPanel()!!.rows().first().walk().filter { it.kind == "button" }.map { it.text }.toList()
      assertEquals(listOf("Run", "moreHorizontal"), first)
      // The upper-case query "TEST" still keeps "test all", which is renumbered 1.
      command("type TEST")
      eventually<Boolean> { rows() == listOf(ws, "1. test all") }
    }

  @Test
  fun `picking a row launches its task and shows its output`() = withHost(files(echo("build", "building"), echo("test all", "testing"))) {
    openPanel(6)
    // Row 2 is "test all".
    val launch = pickLaunching(2)
    assertEquals(listOf("test all"), launch.steps.map { it.taskPresentation.title })
    // The panel closes, and the task's echo output "testing" reaches the screen.
    eventually<Boolean> { openGotoPanel() == null && "testing" in screen() }
  }

  @Test
  fun `Edit shows a run json entry, Edit a Copy adds the task to run json under a title not used there, to the chosen root when there are several`() =
    withHost(files(echo("hello.sh", "hi")) + ("other/.keep" to "")) {
      // Five rows under two headers: the run.json entry named hello.sh, the project's hello.sh,
      // and the Smart Mode row.
      openPanel(5)
      // "Edit" shows the run.json entry
      command("dot 1 Edit")
      eventually<Boolean> { "run.json at 3:5" in screen() }
      openPanel(5)
      // The project's hello.sh is copied into run.json, where "hello.sh" is already taken, so the
      // copy is named "hello.sh (1)".
      command("dot 2 Edit a Copy")
      val runJson = workspace.resolve(".fleet/run.json")
      eventually { "\"name\": \"hello.sh (1)\"" in runJson.readText() }
      // The original entry's name still occurs exactly once.
      assertEquals(1, Regex("\"hello.sh\"").findAll(runJson.readText()).count())
      // with a second project root, the panel "Select run.json file" asks where the copy goes
      val other = workspace.resolve("other")
      // Adds a second active project root over other/, so a copy now needs a choice of target.
      changeStore {
        new(SharedProjectRootEntity) {
          it[SharedProjectRootEntity.idAttr] = ProjectRootId(UID.random().id)
          it[SharedProjectRootEntity.fileAddressAttr] = FileAddress(localHostId, ProtocolPath(other.toString()))
          it[SharedProjectRootEntity.configuratorsAttr] = emptySet()
          it[SharedProjectRootEntity.activeAttr] = true
          it[SharedProjectRootEntity.singleFileAttr] = false
          it[Durable.storageKeyAttr] = "workspace"
        }
      }
      openPanel(6)
      command("dot 3 Edit a Copy")
      // The choice lists both roots by path, numbered in order.
      assertEquals(listOf("1. $workspace", "2. $other"), eventually { rows().takeIf { it.size == 2 } })
      command("pick 2")
      val otherJson = other.resolve(".fleet/run.json")
      // other/ has no hello.sh entry yet, so the copy keeps its name there.
      eventually<Boolean> { otherJson.exists() && "\"name\": \"hello.sh\"" in otherJson.readText() }
    }

  /**
   * An entry that the greet command expands to; its title names the task and sets its echo text.
   */
  @Serializable
  data class Greeting(override val title: String) : ExpandedGroup.Entry

  @Test
  fun `a project Run Anything command lists, per project root, the tasks its provider gives for the entries the query expands to, and runs them`() = withHost {
    // Registers a provider for the greet command. For each entry and root it gives one task, echo
    // "said <title>", presented as "Say <title>", with the root as task root.
    changeStore {
      contributions.projectRunAnythingProvider("greet", Greeting.serializer()) {
        // The query "hi,bye" expands to Greeting("hi") and Greeting("bye"); a leading "greet " is
        // dropped first when present.
        expands { _, query, _, _ -> flowOf(query.removePrefix("greet ").split(",").map(::Greeting)) }
        provides { _, entry, root ->
          val task = Task.new(CommandLineTask.TYPE, CommandLineTask("echo", listOf("said ${entry.title}")))
          resourceOf(TasksSubscription(mapOf(TaskDescriptor(entry.title) to ProvidedTask(
            Either.value(task), emptyMap(), Either.value("Say ${entry.title}"), Either.value(emptyList()), { put(RunContextKeys.taskRoot, root.fileAddress) })), emptyFlow()))
        }
      }
    }
    command("action run/run-anything/greet")
    command("type hi,bye")
    // One header for the single project root, then one row per expanded entry.
    eventually<Boolean> { rows() == listOf(workspace.fileName.toString(), "1. Say hi", "2. Say bye") }
    pickLaunching(2)
    // Row 2 launches "Say bye", whose echo prints "said bye".
    eventually<Boolean> { "said bye" in screen() }
    assertEquals(listOf("Say bye"), LaunchEntity.all().single().steps.map { it.taskPresentation.title })
  }
}
