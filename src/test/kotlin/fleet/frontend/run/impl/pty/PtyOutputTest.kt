/*
 * Tests pseudo-terminal output. PtyLines line lookup and replacement are checked on their own. The
 * other tests launch programs through LauncherApi in the example host and check the result through
 * a markup subscription or the host's screen text. launch builds a serializable command-line task
 * and returns the PtyOutputStateEntity of its launch, and screenWith waits until the screen shows
 * a given text.
 */
package fleet.frontend.run.impl.pty

import andel.text.line
import fleet.common.run.api.v2.CommandLineParams
import fleet.common.run.api.v2.LaunchUID
import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskPresentation
import fleet.common.run.api.v2.commandLineLauncherID
import fleet.common.run.api.v2.internal.LauncherApi
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.run.api.v2.internal.SerializableLaunchContext
import fleet.common.run.api.v2.internal.SerializableLaunchStrategy
import fleet.common.run.api.v2.internal.SerializableTaskLaunchDescription
import fleet.common.run.impl.build.BuildProgressEntity
import fleet.common.topology.each
import fleet.frontend.run.api.pty.PtyMarkupOnClickPopup
import fleet.frontend.run.api.pty.withProgressMessage
import fleet.frontend.run.api.pty.withPtyOutputSubscription
import fleet.frontend.run.eventually
import fleet.frontend.run.impl.pty.model.PtyLexeme
import fleet.frontend.run.impl.pty.model.PtyLines
import fleet.frontend.run.impl.pty.model.ptyColorTexts
import fleet.frontend.run.impl.pty.model.mutate
import fleet.frontend.run.withHost
import fleet.host.ExampleHost
import fleet.kernel.change
import fleet.kernel.rete.first
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskProviderId
import fleet.util.UID
import fleet.util.openmap.SerializedValue
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import noria.NoriaContext
import noria.StateCell
import noria.model.components.editor.ContrastCheck
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PtyOutputTest {
  /** Launches [program] through the back end's LauncherApi (which asks for its output view); gives its output. */
  private suspend fun launch(program: String, vararg args: String): PtyOutputStateEntity<*> {
    val launchId = LaunchUID(UID.random())
    // The task descriptor is the program name under a provider id "test".
    val taskId = TaskIdentifier(TaskProviderId("test"), TaskDescriptor(program))
    // The params are encoded to JSON, the form in which the launch description carries them.
    val params = Json.encodeToJsonElement(CommandLineParams.serializer(), CommandLineParams(program, args.toList()))
    val task = SerializableTaskLaunchDescription(taskId, commandLineLauncherID.id, params, TaskPresentation(program), emptyList())
    val context = SerializableLaunchContext(taskId, emptyMap(), emptyMap(), "test", SerializedValue(JsonNull))
    // Uses the first LauncherApi found, with a strategy that runs this single task and nothing
    // else.
    each(LauncherApi).first().api.launchTasks(launchId, SerializableLaunchStrategy.Sequentially(listOf(task), emptyList()), context, null)
    // The output entity appears asynchronously, so this waits for one tied to this launch id.
    return eventually { PtyOutputStateEntity.byLaunch(launchId).firstOrNull() }
  }

  /** What the host shows, once it shows [text]. */
  private suspend fun ExampleHost.screenWith(text: String): String = eventually { screen().takeIf { text in it } }

  @Test
  fun `line lookup and replacement of pty lines`() {
    // Lines of lengths 5, 3 and 7 start at offsets 0, 5 and 8, and the text has 15 characters.
    val lines = PtyLines.fromLineLengths(listOf(5, 3, 7)).view()
    // an offset inside a line is in that line
    assertEquals(listOf(0, 0, 1, 1, 2, 2), listOf(0, 4, 5, 7, 8, 14).map { lines.lineAt(it).line })
    assertEquals(8, lines.lineStartOffset(2.line))
    // the replaced range covers a whole leaf of the rope (leaves hold 48 lines)
    val replaced = PtyLines.fromLineLengths(List(100) { 1 }).mutate { it.replaceLines(10.line, 60.line, listOf(7)) }
    // Fifty one-character lines go and one seven-character line comes: 100 - 50 + 1 = 51 lines and
    // 100 - 50 + 7 = 57 characters.
    assertEquals(51 to 57, replaced.lineCount to replaced.charCount)
    val view = replaced.view()
    assertEquals(listOf(10, 17, 18), listOf(10, 11, 12).map { view.lineStartOffset(it.line) })
    assertEquals(listOf(9, 10, 10, 11), listOf(9, 10, 16, 17).map { view.lineAt(it).line })
  }

  @Test
  fun `each processor marks up the lines of a subscribed output`() = withHost(mapOf("src/a.txt" to "one\ntwo\n")) {
    val file = workspace.resolve("src/a.txt")
    // One line for each kind of markup: a file reference, a URL followed by a period, an error
    // header, and a line that should get nothing.
    val lines = listOf("at $file:2:3 failed", "see https://example.com/x?q=1.", "* What went wrong:", "plain text")
    // With the format %s\n, printf prints each argument on its own line.
    val output = launch("printf", "%s\\n", *lines.toTypedArray())
    // a build's output also gets the build error processor
    val build = change { new(BuildProgressEntity) { it[BuildProgressEntity.titleAttr] = "build" } }
    val markup = withPtyOutputSubscription(build, false, TmpAttacher.v2(output.ptyOutput)) { subscription ->
      eventually {
        val state = subscription.mainState.value
        // Waits until the last line has arrived and the parsing results of the first four lines
        // have all completed.
        state.parsingResults.take(lines.size).takeIf { "plain text" in state.editorState.document.text.toString() && it.all { r -> r.isCompleted } }
      }
    }.mapIndexed { i, result -> result.getCompleted().map { lines[i].substring(it.data.textRange.start.toInt(), it.data.textRange.end.toInt()) to it.data.attributes.name } }
    // The trailing period is not part of the URL, and the plain line gets no markup.
    assertEquals(listOf(listOf("$file:2:3" to "link"), listOf("https://example.com/x?q=1" to "alwaysVisibleLink"),
                        listOf("* What went wrong:" to "text"), emptyList()), markup)
  }

  @Test
  fun `the output view shows lines and links, a click on a URL opens it and one on a file reference opens the file at its line and column`() =
    withHost(mapOf("src/a.txt" to "one\ntwo\n")) {
      val file = workspace.resolve("src/a.txt")
      // nanoTime makes the URL unique to this run, so the browser report found below can only come
      // from this click.
      val url = "https://example.com/${System.nanoTime()}"
      launch("echo", "at $file:2:3 see $url")
      screenWith("[markup] link: $file:2:3")
      assertTrue("== opened in the browser: $url" in command("click $url")!!)
      val shown = command("click $file:2:3")!!
      assertTrue("== view: a.txt (focused)\neditor $file at 2:3" in shown, shown)
    }

  @Test
  fun `the view shows the alternate buffer while the program uses it, then the main one without it`() = withHost {
    // ESC[?1049h switches to the alternate buffer and ESC[?1049l switches back; the one second
    // sleep keeps the alternate buffer on screen long enough to be seen.
    launch("sh", "-c", "echo main1; printf '\\033[?1049h'; echo alt; sleep 1; printf '\\033[?1049l'; echo main2")
    // While alt is shown, the main buffer's main1 must not be.
    assertTrue("main1" !in screenWith("[text] alt"))
    val main = screenWith("[text] main2")
    assertTrue("[text] main1\n  [text] main2" in main && "[text] alt" !in main, main)
  }

  @Test
  fun `the output view shows the colours and styles the output sets, each up to its reset, also once they scroll into the history`() = withHost {
    // Code 31 is red and 0 resets all; 1;4 turns on bold and underline, and 22;24 turns them off;
    // 38;2;0;128;255 sets an RGB colour, #0080ff. seq 1 60 then pushes the styled line up into the
    // history.
    launch("sh", "-c", "printf '\\033[31mred\\033[0m plain \\033[1;4mbold\\033[22;24m plain \\033[38;2;0;128;255mblue\\033[0m plain\\n'; seq 1 60")
    val shown = screenWith("[text] 60")
    assertTrue("[style] terminal.ansi.text.red: red\n  [style] bold underline: bold\n  [style] #0080ff: blue\n" in shown, shown)
    // palette text keeps the contrast check of the palette's own text colours
    assertEquals(ContrastCheck(ptyColorTexts[15], ptyColorTexts[0]), PtyLexeme.DEFAULT.attributeKey.contrastCheck)
  }

  @Test
  fun `a link's progress message shows while its click runs and hides when the click is cancelled`() = runBlocking {
    // The cell starts null; a non-null value means the progress message is shown.
    val popup = StateCell<(NoriaContext.() -> Unit)?>(null)
    // The body never completes, so only cancelling the job ends the click.
    val click = launch { PtyMarkupOnClickPopup(popup).withProgressMessage("Resolving", showDelay = 10) { awaitCancellation() } }
    // eventually returns once the message has appeared, after the 10 ms delay.
    eventually { popup.read() }
    click.cancelAndJoin()
    // Cancelling the click must clear the message again.
    assertNull(popup.read())
  }

  @Test
  fun `Clear hides the output shown so far, also once the process prints more`() = withHost {
    // The 3 second sleep leaves time to clear before second is printed, and the final sleep keeps
    // the process alive meanwhile.
    launch("sh", "-c", "echo first; sleep 3; echo second; sleep 5")
    screenWith("[text] first")
    assertEquals("STOP", command("action pty/clear")!!.lines().first())
    assertTrue(eventually { "[text] first" !in screen() })
    // Output printed after Clear shows up, but the cleared line does not come back.
    assertTrue("[text] first" !in screenWith("[text] second"))
  }

  @Test
  fun `Find marks every match of the word at the caret`() = withHost {
    launch("echo", "alpha beta alpha")
    screenWith("[text] alpha beta alpha")
    command("action pty/show-find-panel")
    val shown = screenWith("searchResult")
    // alpha occurs twice in the line, so exactly two search results are expected.
    assertEquals(2, Regex("\\[markup] searchResult: alpha").findAll(shown).count(), shown)
  }
}
