/*
 * Tests run.json: its configurations are read into DocumentBasedRunConfigEntity and
 * BrokenDocumentConfigEntry records and offered as tasks by the run.json task provider. runJson
 * writes the file text, states opens a provider session and waits until every task has a settled
 * state, and commandLine reads the program and args of a succeeded state. The tests cover valid,
 * broken and duplicate entries, a file created after boot, dependsOn order and cycles, macro
 * expansion, completion and the name and dependsOn inspections.
 */
package fleet.frontend.run.impl.config

import andel.editor.CaretPosition
import com.jetbrains.rhizomedb.changeStore
import fleet.common.document.edit
import fleet.common.document.focusedEditor
import fleet.common.document.locationFileAddress
import fleet.common.document.type
import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.api.v2.CommandLineParams
import fleet.common.run.api.v2.cliTaskLauncherModifier
import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.common.run.impl.v2.RunJsonTaskEntity
import com.jetbrains.rhizomedb.entities
import fleet.frontend.run.api.defineSchemaByClass
import fleet.frontend.run.api.parseRunTask
import fleet.frontend.run.api.runTasks
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.tasksFlow
import fleet.frontend.run.api.v2.internal.withTaskProviderSession
import fleet.frontend.run.eventually
import fleet.frontend.run.impl.v2.provider.runJsonContext
import fleet.frontend.run.withHost
import fleet.host.ExampleHost
import fleet.kernel.change
import fleet.protocol.run.TaskType
import fleet.schema.frontend.api.ConfigSchemaDaemon
import fleet.schema.frontend.api.schemaCompletionsAt
import fleet.schema.frontend.api.schemaInspections
import fleet.frontend.navigation.openViews
import fleet.frontend.notifications.NotificationEntity
import fleet.frontend.notifications.press
import fleet.frontend.run.api.RunOrigin
import fleet.frontend.run.api.runConfigNode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonObject
import noria.model.ActionContext
import noria.windowManagement.extensions.windowManager
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class RunJsonTest {
  /**
   * One configuration per line after two header lines, so the n-th configuration sits on line n +
   * 2; the open position and the completion line numbers rely on this.
   */
  private fun runJson(vararg configurations: String) = "{\n  \"configurations\": [\n" + configurations.joinToString(",\n") { "    $it" } + "\n  ]\n}\n"

  /** The run.json's task states that the run.json provider gives, once its tasks are read and every one has a state. */
  private suspend fun ExampleHost.states(): Map<String, RunTaskState> {
    // Waits until there is exactly one configurations entity and it already owns task entities.
    val configurations = eventually { RunJsonConfigurationsEntity.all().singleOrNull()?.takeIf { entities(RunJsonTaskEntity.ownerAttr, it).isNotEmpty() } }
    val result = withTaskProviderSession(runJsonContext, configurations) {
      // The first results can be partial, so this waits for one task per RunJsonTaskEntity with
      // none still in the NotYetComputed error state.
      tasksFlow(ActionContext(pluginScope)).first { r ->
        r.tasks.size == entities(RunJsonTaskEntity.ownerAttr, configurations).size &&
        r.tasks.values.none { (it.noExplicitModifiersValue as? RunTaskState.Error)?.reason.toString() == "NotYetComputed" }
      }
    }
    // Keyed by presentation title, which the tests look up by configuration name.
    return result.tasks.values.associate { it.presentation.title to it.noExplicitModifiersValue }
  }

  /**
   * The casts throw unless the state is Succeed with CommandLineParams; the program comes first,
   * then its args.
   */
  private val RunTaskState.commandLine get() = ((this as RunTaskState.Succeed).params.launcherParams as CommandLineParams).let { listOf(it.program) + it.args }

  private suspend fun runJsonDocument() = eventually { RunJsonConfigurationsEntity.all().singleOrNull()?.document }

  @Test
  fun `valid configurations are listed and offered as tasks, invalid and duplicate ones are broken, in step with the text`() = withHost(mapOf(
    ".fleet/run.json" to runJson(
      """{"type": "command", "name": "build", "program": "make", "args": ["all"], "workingDir": "sub", "environment": {"K": "V"}}""",
      """{"type": "command", "name": "test", "program": "make"}""",
      """{"type": "command", "name": "no program"}""",
      """{"type": "command", "name": "test", "program": "make", "args": ["test"]}""",
    ))) {
    // Two entries are valid: build and the second test. Two are broken: no program lacks a
    // program, and the first test loses to the later one of the same name.
    eventually { BrokenDocumentConfigEntry.all().size == 2 && DocumentBasedRunConfigEntity.all().size == 2 }
    assertEquals(setOf("build", "test"), DocumentBasedRunConfigEntity.all().map { it.name }.toSet())
    assertEquals(setOf("no program", "test"), BrokenDocumentConfigEntry.all().map { it.name }.toSet())
    // the last of two configurations with one name wins
    assertEquals("[\"test\"]", parseRunTask(DocumentBasedRunConfigEntity.all().first { it.name == "test" }, emptySet(), null).task.jsonObject["args"].toString())
    val build = states().getValue("build") as RunTaskState.Succeed
    assertEquals(listOf("make", "all"), build.commandLine)
    val cli = build.params[cliTaskLauncherModifier]!!
    // The relative workingDir "sub" is resolved against the workspace root.
    assertEquals(workspace.resolve("sub").toString(), cli.workingDir.path.value)
    assertEquals(mapOf("K" to "V"), cli.environment)
    // editing the document: the broken entry is fixed and the configurations follow
    command("open .fleet/run.json:5:45")
    focusedEditor()!!.type(""", "program": "ls"""")
    // The task state follows the edit, and so do the configuration entities: three are valid and
    // only the overridden test stays broken.
    eventually { (states()["no program"] as? RunTaskState.Succeed)?.commandLine == listOf("ls") }
    eventually { DocumentBasedRunConfigEntity.all().size == 3 }
    assertEquals(listOf("test"), BrokenDocumentConfigEntry.all().map { it.name })
  }

  @Test
  fun `a run json created later is read`() = withHost {
    // The .fleet directory and run.json appear only after boot, so they must be picked up while
    // the host runs.
    File(workspace.resolve(".fleet").toFile().apply { mkdirs() }, "run.json").writeText(runJson("""{"type": "command", "name": "later", "program": "ls"}"""))
    eventually { DocumentBasedRunConfigEntity.all().map { it.name } == listOf("later") }
    assertEquals(listOf("ls"), states().getValue("later").commandLine)
  }

  @Test
  fun `dependsOn resolves in order, a cycle is an error`() = withHost(mapOf(
    ".fleet/run.json" to runJson(
      """{"type": "command", "name": "a", "program": "ls", "dependsOn": ["c", "b"]}""",
      """{"type": "command", "name": "b", "program": "ls"}""",
      """{"type": "command", "name": "c", "program": "ls", "dependsOn": ["b"]}""",
      """{"type": "command", "name": "x", "program": "ls", "dependsOn": ["y"]}""",
      """{"type": "command", "name": "y", "program": "ls", "dependsOn": ["x"]}""",
    ))) {
    // Waits until all five configurations are listed, including the two in a cycle.
    eventually { DocumentBasedRunConfigEntity.all().size == 5 }
    fun config(name: String) = DocumentBasedRunConfigEntity.all().first { it.name == name }
    val a = parseRunTask(config("a"), emptySet(), null)
    // Dependencies keep their listed order c, b, and c's own dependency b is resolved nested under
    // it, so b occurs twice in the tree.
    assertEquals(listOf("c", "b"), a.dependencies.map { it.title })
    assertEquals(listOf("b"), a.dependencies[0].dependencies.map { it.title })
    // x depends on y and y on x, so parsing x throws.
    assertFailsWith<ParsingException> { parseRunTask(config("x"), emptySet(), null) }
    // the run.json provider: the same order, and a cycle is an error state
    val states = states()
    // The provider gives dependency ids; the part after the first '/' is the configuration name.
    assertEquals(listOf("c", "b"), (states.getValue("a") as RunTaskState.Succeed).dependencies.map { it.id.substringAfter('/') })
    assertEquals("CycleDetected", (states.getValue("x") as RunTaskState.Error).reason.toString())
    // running it says the configuration is invalid, with a way to edit it
    pluginScope.launch { runConfigNode(config("x"), false, RunOrigin.CONTEXT) }
    // Pressing Edit Configurations on that notification must open run.json.
    eventually { NotificationEntity.all().singleOrNull { it.title == "Invalid configuration" } }.press("Edit Configurations")
    assertTrue(eventually { openViews().any { it.title == "run.json" } })
  }

  @Test
  fun `macros expand against the open file`() = withHost(mapOf(
    "src/Main.kt" to "fun main() {\n  hello()\n}\n",
    ".fleet/run.json" to runJson("""{"type": "command", "name": "m", "program": "echo", "args": [
      "${'$'}FILE${'$'}", "${'$'}FILE_NAME${'$'}", "${'$'}FILE_NAME_NO_EXT${'$'}", "${'$'}FILE_EXT${'$'}", "${'$'}FILE_DIR_NAME${'$'}",
      "${'$'}SELECTED_TEXT${'$'}", "${'$'}LINE_NUMBER${'$'}", "${'$'}SELECTION_START_COLUMN${'$'}", "${'$'}USER_HOME${'$'}",
      "${'$'}PROJECT_DIR_NAME${'$'}", "${'$'}CLIPBOARD_CONTENT${'$'}", "${'$'}PATH${'$'}", "${'$'}NO_SUCH_MACRO${'$'}"]}"""),
  )) {
    command("open src/Main.kt:2:3")
    change { edit(focusedEditor()!!, { CaretPosition(20, 15, 20) }) }
    // Sets the value that CLIPBOARD_CONTENT expands to.
    windowManager().clipboardText = "clip"
    // every macro but the unknown one gets its value
    eventually { states()["m"]?.takeIf { it is RunTaskState.Succeed && it.commandLine.count { a -> '$' in a } == 1 } }
    val file = workspace.resolve("src/Main.kt").toString()
    assertEquals(listOf("echo", file, "Main.kt", "Main", "kt", "src", "hello", "2", "3", System.getProperty("user.home"),
                        workspace.fileName.toString(), "clip", System.getenv("PATH"), "${'$'}NO_SUCH_MACRO${'$'}"),
                 states().getValue("m").commandLine)
  }

  @Serializable
  data class ScriptTask(val script: String, val interpreter: String = "sh")

  @Test
  fun `completion offers the registered types and the declared names`() = withHost(mapOf(
    ".fleet/run.json" to runJson(
      """{"type": "", "name": "a", "program": "ls"}""",
      """{"type": "command", "name": "b", "program": "ls", "dependsOn": [""]}""",
      """{"type": "command", "name": "c", "program": "ls"}""",
    ))) {
    /**
     * Registers a script task type, so type completion should offer it next to command.
     */
    changeStore { with(contributions) { runTasks { task(TaskType("script")) { schemaBuilder { defineSchemaByClass(ScriptTask.serializer()) } } } } }
    val document = runJsonDocument()
    val text = document.content.toString()
    suspend fun completionsAfter(marker: String, line: Int) =
      schemaCompletionsAt(contributions.contributions, text, document.locationFileAddress!!, text.lines().take(line - 1).sumOf { it.length + 1 } + text.lines()[line - 1].indexOf(marker) + marker.length)
        .map { it.presentableText }
    /**
     * Retried because the newly registered type may reach the schema late.
     */
    eventually { completionsAfter("\"type\": \"", 3).takeIf { it == listOf("command", "script") } }
    // the names declared in the file, the configuration's own name last
    assertEquals(listOf("a", "c", "b"), completionsAfter("\"dependsOn\": [\"", 4))
  }

  @Test
  fun `the name and dependsOn inspections flag what is wrong and nothing else`() = withHost(mapOf(
    ".fleet/run.json" to runJson(
      """{"type": "command", "name": "ok", "program": "ls", "dependsOn": ["b"]}""",
      """{"type": "command", "name": "b", "program": "ls"}""",
      """{"type": "command", "name": "", "program": "ls"}""",
      """{"type": "command", "name": "dup", "program": "ls"}""",
      """{"type": "command", "name": "dup", "program": "ls"}""",
      """{"type": "command", "name": "x", "program": "ls", "dependsOn": ["y"]}""",
      """{"type": "command", "name": "y", "program": "ls", "dependsOn": ["x", "nope", "b", "b"]}""",
    ))) {
    val document = runJsonDocument()
    // Waits for a non-empty list of highlights and drops every other kind of inspection result.
    val problems = eventually {
      schemaInspections(contributions.contributions, document.content, document.locationFileAddress!!)
        .filterIsInstance<ConfigSchemaDaemon.Highlight>().takeIf { it.isNotEmpty() }
    }.map { document.content.substring(it.location.textRange()).let { at -> "${it.message} at '$at'" } }
    // Each message is paired with the text it covers, in text order. Both dup entries are flagged,
    // and so are x and y, which depend on each other. nope is undefined, and each of the two b
    // entries in y is flagged. ok's dependency on b is fine.
    assertEquals(listOf(
      "Name of run configuration is empty at '\"\"'",
      "Run configuration 'dup' already defined at 'dup'",
      "Run configuration 'dup' already defined at 'dup'",
      "Run configuration 'x' depends from itself at 'x'",
      "Run configuration 'y' depends from itself at 'y'",
      "Run configuration 'nope' is not defined at 'nope'",
      "Run configuration 'b' occurs more than once at 'b'",
      "Run configuration 'b' occurs more than once at 'b'",
    ), problems)
  }
}
