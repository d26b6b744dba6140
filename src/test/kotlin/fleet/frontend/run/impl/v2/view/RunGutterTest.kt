/*
 * Tests the run buttons in the editor gutter: each test registers tasks, either through a document
 * task provider or a `.fleet/run.json` file, then opens the file in a host. It reads the rendered
 * gutter text, clicks or Shift-clicks a line, and checks the popup text and the titles of what was
 * launched. Launches and gutter updates happen asynchronously, so their results are polled with
 * `eventually` until the lambda gives a non-null or true value.
 */
package fleet.frontend.run.impl.v2.view

import com.jetbrains.rhizomedb.changeStore
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.SourcePosition
import fleet.api.workspace.document.MediaType
import fleet.common.run.api.v2.CommandLineParams
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.commandLineLauncherID
import fleet.frontend.localHostId
import fleet.frontend.run.api.v2.CliTaskLauncherParamsFactory
import fleet.frontend.run.api.v2.ProvidedTask
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.cliTaskType
import fleet.frontend.run.api.v2.documentTaskProvider
import fleet.frontend.run.api.v2.internal.RunGutterElement
import fleet.frontend.run.api.v2.internal.runGutterCustomizer
import fleet.frontend.run.eventually
import fleet.frontend.run.withHost
import fleet.host.ExampleHost
import fleet.host.gutter
import fleet.host.gutterClick
import fleet.protocol.run.v2.CommandLineTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskType
import fleet.protocol.run.v2.TaskTypeId
import fleet.util.Either
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.Serializable
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RunGutterTest {
  private val file = mapOf("tasks.txt" to "first line\ntask a\nother\ntask b c\n")

  /** A document task provider: at a line `task <names>`, a command task per name that echoes it. */
  private fun ExampleHost.lineTasks() = changeStore {
    // The workspace folder on the local host; each provided task gets it as its `taskRoot` context
    // value.
    val root = FileAddress(localHostId, ProtocolPath(workspace.toString()))
    contributions.documentTaskProvider("test/lines", arrayOf(MediaType("text/plain"))) { document, loc ->
      val text = document.content.toString()
      // A location that is not a `SourcePosition` gives no tasks.
      val offset = (loc as? SourcePosition)?.offset?.toInt() ?: return@documentTaskProvider emptyMap()
      // Searching back from `offset - 1` keeps an offset at a line start on that line: offset 11,
      // the start of "task a", finds the '\n' at 10, so the line starts at 11; offset 0 finds -1,
      // so it starts at 0.
      val line = text.substring(text.lastIndexOf('\n', offset - 1) + 1).substringBefore('\n')
      // `removePrefix` returns the line unchanged when there is no prefix, so `takeIf` drops lines
      // without "task ". `split` then turns "task b c" into b and c, each keyed by its own
      // descriptor.
      line.removePrefix("task ").takeIf { it != line }?.split(' ').orEmpty().associate { name ->
        TaskDescriptor(name) to ProvidedTask(Either.value(Task.new(CommandLineTask.TYPE, CommandLineTask("echo", listOf(name)))), emptyMap(),
                                             Either.value(name), Either.value(emptyList()), { put(RunContextKeys.taskRoot, root) })
      }
    }
  }

  /**
   * The titles of every step of every launch so far.
   */
  private fun launched() = LaunchEntity.all().flatMap { it.steps }.map { it.taskPresentation.title }

  /**
   * The line numbers of the gutter's buttons, in the order they appear in its text.
   */
  private fun lines(gutter: String) = Regex("line (\\d+):").findAll(gutter).map { it.groupValues[1].toInt() }.toList()

  @Test
  fun `a document task provider's tasks show as run buttons at their lines, and a click offers them`() = withHost(file) {
    lineTasks()
    command("open tasks.txt")
    val gutter = gutter()
    assertEquals(listOf(2, 4), lines(gutter), gutter)
    assertTrue("Run 'a'" in gutter && "Run 'b, c'" in gutter, gutter)
    // a plain click opens the popup, even for one task, and launches nothing
    val popup = gutterClick(2).substringBefore("line 4:")
    assertTrue("[menu item] Run 'a'" in popup && "Run 'b'" !in popup, popup)
    assertEquals(emptyList(), launched())
  }

  @Test
  fun `a Shift-click on a line with one task launches it once the tasks are known`() = withHost(file) {
    lineTasks()
    command("open tasks.txt")
    gutter()
    val shown = gutterClick(2, listOf("shift"))
    // `ifEmpty { null }` keeps polling while nothing has been launched yet.
    assertEquals(listOf("a"), eventually { launched().ifEmpty { null } })
    // With a single task, a Shift-click launches it without showing a menu.
    assertTrue("[menu]" !in shown, shown)
  }

  @Test
  fun `a line with two tasks offers both, customized, and launches the one picked, and Shift can't pick for the user`() = withHost(file) {
    lineTasks()
    // Renames the tasks of the command line launcher, so 'b' shows as "b (echo)".
    changeStore { contributions.runGutterCustomizer(commandLineLauncherID) { RunGutterElement.Action(it, nameCustomizer = { name, _ -> "$name (echo)" }) } }
    command("open tasks.txt")
    gutter()
    gutterClick(4, listOf("shift"))
    val popup = eventually { gutter(refresh = false).substringAfter("line 4:").takeIf { "[menu item]" in it } }
    assertTrue("[menu item] Run 'b' (echo)" in popup && "[menu item] Run 'c' (echo)" in popup, popup)
    assertEquals(emptyList(), launched())
    // Picking item 2, which is 'c', launches that task and closes the menu.
    assertTrue("[menu]" !in gutterClick(4, item = 2).substringAfter("line 4:").substringBefore("=="))
    assertEquals(listOf("c"), eventually { launched().ifEmpty { null } })
  }

  @Test
  fun `a plain click on a run json entry's button runs it, of a task type registered through the API too`() = withHost(mapOf(".fleet/run.json" to """{"configurations": [
    {"type": "command", "name": "hello", "program": "sh", "args": ["-c", "echo hi"]},
    {"type": "shout", "name": "bye", "text": "bye"}]}""")) {
    changeStore {
      // Adds a "shout" task type whose parameters deserialize into `Shout`. Its factory runs echo
      // with the text in upper case, so "bye" prints "BYE".
      contributions.cliTaskType(TaskType(TaskTypeId("shout"), Shout.serializer())) {
        CliTaskLauncherParamsFactory { task -> flowOf(Either.value(TaskLauncherParams.new(commandLineLauncherID, CommandLineParams("echo", listOf(task.params.text.uppercase()))))) }
      }
    }
    command("open .fleet/run.json")
    // Polls until the button for the second entry has appeared.
    val gutter = eventually { gutter().takeIf { "Run 'bye'" in it } }
    assertEquals(listOf(2, 3), lines(gutter), gutter)
    gutterClick(3)
    assertEquals(listOf("bye"), eventually { launched().ifEmpty { null } })
    // The launched echo's upper-cased output reaches the screen.
    eventually<Boolean> { "[text] BYE" in screen() }
  }
}

/**
 * The parameters of the "shout" task type, read from a run.json entry's "text" field.
 */
@Serializable
private data class Shout(val text: String)
