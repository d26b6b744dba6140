/*
 * Runs terminals end to end on an example host. Each test either opens a terminal view or spawns a
 * terminal through the task orchestrator. It then types into the shell, either through the tab's
 * terminal context or through host commands. It reads back the tab's captured text or the rendered
 * screen. openTerminal waits for a terminal context before returning, because the view subscribes
 * to the pty output only once it shows. The last test needs no host: it feeds TerminalBlockStore
 * screen updates and execution-unit markers in the order a shell sends them.
 */
package fleet.frontend.run.impl.terminal

import andel.text.Text
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.run.api.PtyCommand
import fleet.common.run.api.Screen
import fleet.common.topology.Host
import com.jetbrains.rhizomedb.entity
import fleet.common.run.impl.terminal.TerminalMetaEntity
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SettingsLocation
import fleet.common.settings.changeInLocation
import fleet.frontend.navigation.openViews
import fleet.navigation.common.api.PtyOutput
import fleet.util.UID
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.localHostId
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.SettingsNavigationTarget
import fleet.frontend.navigation.settingsViewType
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.run.api.terminal.RunTerminalPreprocessor
import fleet.frontend.run.api.terminal.RunTerminalPreprocessorEntity
import fleet.frontend.run.api.terminal.TerminalPreprocessorScope
import fleet.frontend.run.api.terminal.orchestrator.TerminalTaskOrchestrator
import fleet.frontend.run.api.terminal.orchestrator.TerminalTaskStepState
import fleet.frontend.run.eventually
import fleet.frontend.run.impl.terminal.blocks.ExecutionUnitState
import fleet.frontend.run.impl.terminal.blocks.TerminalBlockStore
import fleet.frontend.run.impl.terminal.blocks.TerminalExecutionUnitsEntity
import fleet.frontend.run.impl.terminal.blocks.blockIndex
import fleet.frontend.run.impl.terminal.profile.defaultProfile
import fleet.frontend.run.impl.terminal.profile.systemShells
import fleet.frontend.run.withHost
import fleet.host.ExampleHost
import fleet.kernel.change
import fleet.navigation.common.api.Profile
import fleet.navigation.common.api.TerminalLocation
import fleet.navigation.common.api.terminalViewTypeId
import kotlin.test.Test

import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TerminalTest {
  /** Opens a terminal in [dir] of the workspace and gives its tab once its input is ready. */
  private suspend fun ExampleHost.openTerminal(dir: String, profile: Profile? = null): TerminalTabEntity {
    // The path is resolved against the test workspace, so an empty dir opens the terminal at the
    // workspace root.
    val address = FileAddress(localHostId, ProtocolPath(workspace.resolve(dir).toString()))
    navigate(terminalViewTypeId, TerminalLocation.New(address, profile), ShowOpts(window = lastFocusedWindow()))
    // the view subscribes to the output when it shows
    return eventually { screen(); TerminalTabEntity.all().firstOrNull()?.takeIf { it.terminalContext() != null } }
  }

  /**
   * Reads the text of the execution units stored for this tab's pty output. It gives an empty
   * string while no units entity or store exists, so callers can test it with `in` before any
   * output arrives.
   */
  private fun TerminalTabEntity.text(): String =
    TerminalExecutionUnitsEntity.find(this, ptyOutputEntity.ptyOutput)?.store?.text?.toString().orEmpty()

  @Test
  fun `a terminal opened on a folder runs the shell there, takes what is typed and closes when the shell exits`() = withHost(mapOf("sub/a.txt" to "")) {
    val tab = openTerminal("sub")
    // The shell, not Kotlin, expands $((6*7)) to 42 and $TERM_PROGRAM to the terminal program's
    // name. The expected text is therefore "hello-42 <program>", followed on the next line by
    // pwd's output, the sub folder.
    tab.terminalContext()!!.sendInput("echo hello-$((6*7)) \$TERM_PROGRAM; pwd\n")
    eventually { tab.text().takeIf { "hello-42 ${FleetTool.terminalProgram}\n${workspace.resolve("sub")}" in it } }
    // Exiting the shell must remove the tab entity, not only end the process.
    tab.terminalContext()!!.sendInput("exit\n")
    assertTrue(eventually { !tab.exists() })
  }

  @Test
  fun `Ctrl+C interrupts the command that runs in a terminal`() = withHost {
    openTerminal("")
    // Here input goes through host commands for typing and keys instead of the terminal context,
    // so Ctrl+C arrives as a key press.
    command("type sleep 20")
    command("key Enter")
    // Waits for a live process whose command line contains "sleep 20", so the interrupt is sent
    // only once the command really runs.
    eventually { ProcessHandle.allProcesses().anyMatch { "sleep 20" in it.info().commandLine().orElse("") } }
    command("key Ctrl+C")
    // The shell expands $((1+1)) to 2. So "done-2" on screen shows that the shell read input again
    // after the interrupt.
    command("type echo done-\$((1+1))")
    command("key Enter")
    eventually<Boolean> { "[text] done-2" in screen() }
  }

  @Test
  fun `a shell that can't start keeps its tab, marked as failed, with the error`() = withHost {
    // The profile names a program path that does not exist, so the shell cannot start.
    val tab = openTerminal("", Profile("broken", "/no/such/shell"))
    eventually { tab.hasError }
    // The start error, which names the missing program, lands in the tab's captured text.
    assertTrue("/no/such/shell" in tab.text(), tab.text())
    // The tab icon on screen carries the failed run status.
    assertTrue("[icon] terminal (runStatusFailed)" in screen(), screen())
  }

  @Test
  fun `with shell integration each command becomes a block with its exit status, which a terminal task follows`() = withHost {
    // The bash profile is used so that shell integration reports each command as an execution
    // unit.
    val tab = openTerminal("", Profile("bash", "bash"))
    val context = tab.terminalContext()!!
    context.sendInput("echo one\n")
    // Waits until the single unit for "echo one" is complete before a task is scheduled on the
    // same terminal.
    eventually { context.captureExecutionUnits().singleOrNull()?.state?.isComplete }
    // The task's command exits with status 3, so its step must end with exit status 3.
    val task = TerminalTaskOrchestrator(pluginScope).createTask(tab, "sh -c 'exit 3'")
    task.scheduleExecution(tab.ptyOutputEntity.ptyOutput)
    // The block gives the task's only active step once that step's execution unit is complete, and
    // null before that.
    val step = eventually { (task.activeSteps.singleOrNull()?.state as? TerminalTaskStepState.Active)?.takeIf { it.state.isComplete } }
    assertEquals(TerminalTaskStepState.Active(ExecutionUnitState("sh -c 'exit 3'", 3), step.executionUnit), step)
    val units = context.captureExecutionUnits().toList()
    // The captured units list the typed command first and the task's command second, in the order
    // they ran.
    assertEquals(listOf(ExecutionUnitState("echo one", 0), step.state), units.map { it.state })
    assertEquals("one\n", units[0].output.toString())
    // commandOffset points into the unit's text, so the text from that offset starts with the
    // command line.
    assertTrue(units[0].text.substring(units[0].commandOffset!!).startsWith("echo one\n"))
  }

  @Test
  fun `a terminal spawned through the orchestrator runs a scheduled task with no view open`() = withHost {
    // No view is opened here. The terminal is spawned directly on a fresh pty output id, with a
    // bash profile, at the workspace root.
    val orchestrator = TerminalTaskOrchestrator(pluginScope)
    val ptyOutput = PtyOutput(UID.random())
    orchestrator.spawnTerminal(ptyOutput, Profile("bash", "bash"), FileAddress(localHostId, ProtocolPath(workspace.toString()))).await()
    // The spawned terminal still creates exactly one tab entity, and the task is created on it.
    val task = orchestrator.createTask(TerminalTabEntity.all().single(), "sh -c 'exit 4'")
    task.scheduleExecution(ptyOutput)
    val step = eventually { (task.activeSteps.singleOrNull()?.state as? TerminalTaskStepState.Active)?.takeIf { it.state.isComplete } }
    assertEquals(ExecutionUnitState("sh -c 'exit 4'", 4), step.state)
    // Neither spawning nor running the task opens a view.
    assertEquals(emptyList(), openViews())
  }

  @Test
  fun `the profile picked in the default-profile setting starts the next terminal, and the family picked in the Font setting is the terminal's`() = withHost {
    // Writes a single "plain" profile into the host settings, so the profile picker has that
    // entry.
    changeInLocation(terminalProfileSettingsKey, SettingsFileLocation.Host(localHostId), listOf(Profile("plain", "/bin/sh")))
    // Picks "plain" as the default profile through the action and its list, then opens a new
    // terminal.
    command("action terminal/default-profile")
    command("click plain")
    command("action terminal/new")
    val tab = eventually { TerminalTabEntity.all().singleOrNull() }
    // The pty state entity attached to the tab's output records the profile the shell was started
    // with.
    assertEquals(Profile("plain", "/bin/sh"), eventually { entity(TerminalMetaEntity.ptyStateEntityAttr, tab.ptyOutputEntity)?.profile })
    // Opens the settings view at the terminal font family key on host level, then picks Monospaced
    // there.
    navigate(settingsViewType, SettingsNavigationTarget.LocationAndSettingsKey(terminalFontFamily.id, SettingsLocation.HOST), ShowOpts(window = lastFocusedWindow()))
    command("click Monospaced")
    assertEquals("Monospaced", queryFrontendSettings(terminalFontFamily))
  }

  @Test
  fun `the default profile comes from the settings, and preprocessors edit the shell's environment`() = withHost(mapOf(
    ".fleet/settings.json" to """{"terminal.profiles": [{"name": "plain", "program": "/bin/sh"}], "defaultTerminalProfile": "plain"}""",
  )) {
    // /bin/sh must be among the system shells detected on the local host.
    assertTrue(systemShells(Host.lookup(localHostId)!!).any { it.program == "/bin/sh" })
    // The settings file names "plain" as the default; the block gives null until that profile has
    // been read.
    eventually { defaultProfile(localHostId).takeIf { it == Profile("plain", "/bin/sh") } }
    // The preprocessor entity is added before the terminal opens, so it applies to that terminal's
    // shell.
    change {
      new(RunTerminalPreprocessorEntity) {
        it[RunTerminalPreprocessorEntity.preprocessorAttr] = object : RunTerminalPreprocessor {
          override suspend fun TerminalPreprocessorScope.preprocess() {
            // Adds GREETING to the environment built for the shell. program is the default
            // profile's /bin/sh, so the shell later prints "hi from /bin/sh".
            environment = environment.putting("GREETING", "hi from $program")
          }
        }
      }
    }
    val tab = openTerminal("")
    tab.terminalContext()!!.sendInput("echo \"\$GREETING\"\n")
    assertTrue(eventually { "hi from /bin/sh\n" in tab.text() })
  }

  @Test
  fun `the block store keeps each command's markers and state while text comes and the history drops its start`() {
    // Builds a screen update from the given lines; the other Screen arguments are the same for
    // every call.
    fun screen(vararg lines: String) = PtyCommand.UpdateScreen(Screen(lines.toList(), 0, lines.size - 1, 80, 24), 0)
    var store = TerminalBlockStore.empty()
    var text = ""
    // Keeps text and store in step: each call replaces the whole text and feeds the matching
    // screen update along with it.
    fun show(vararg lines: String) {
      text = lines.joinToString("\n")
      store = store.update(screen(*lines), Text.fromString(text))
    }
    // The steps follow a shell's order: the prompt line shows, the unit begins, its output
    // arrives, it completes, then the next prompt shows.
    show("$ echo one", "")
    store = store.update(PtyCommand.ExecutionUnitBegin("echo one", 0))
    show("$ echo one", "one", "")
    store = store.update(PtyCommand.ExecutionUnitComplete(0, 0))
    show("$ echo one", "one", "$ false", "")
    store = store.update(PtyCommand.ExecutionUnitBegin("false", 0))
    // The second unit begins and completes, with exit status 1, before its next prompt line
    // appears.
    store = store.update(PtyCommand.ExecutionUnitComplete(1, 0))
    show("$ echo one", "one", "$ false", "$ ")
    val view = store.view()
    // Block starts in "$ echo one\none\n$ false\n$ ". "$ echo one\n" is 11 chars and "one\n" adds
    // 4, so the second block starts at 15. "$ false\n" adds 8, so the third block starts at 23.
    assertEquals(listOf(0, 15, 23), (0 until view.blockCount).map { view.blockStart(it.blockIndex) })
    var units = store.capturedUnits().toList()
    assertEquals(listOf(ExecutionUnitState("echo one", 0), ExecutionUnitState("false", 1)), units.map { it.state })
    assertEquals(listOf("one\n", ""), units.map { it.output.toString() })
    // Both commands start 2 chars into their unit, just after the "$ " prompt.
    assertEquals(listOf(2, 2), units.map { it.commandOffset })
    // the first 5 chars leave the history: the markers before the cut go, those after it move back
    text = text.substring(5)
    // The last argument is the count of leading chars dropped, matching the 5 cut from text.
    store = store.update(listOf(PtyCommand.AppendHistory(listOf("$ echo one"), 0)), Text.fromString(text), 5)
    units = store.capturedUnits().toList()
    // The first unit loses "$ ech" and keeps "o one\none\n"; the second unit is unchanged.
    assertEquals(listOf("o one\none\n", "$ false\n"), units.map { it.text.toString() })
    assertEquals(listOf("one\n", ""), units.map { it.output.toString() })
    // The first unit's command marker at 2 fell inside the cut. The second unit's offset stays 2,
    // since it counts from the start of its own text.
    assertNull(units[0].commandOffset)
    assertEquals(2, units[1].commandOffset)
  }
}
