// Stand-in for the host program: boots the stand-in host on a workspace folder, loads the run
// plug-in through its start class, then reads plain commands from standard input and prints what
// the host shows.
package fleet.host

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.changeStore
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.backend.startRunBackend
import fleet.backend.RunBackend
import fleet.api.BuildProgressId
import fleet.common.run.impl.build.BuildProgressEntity
import fleet.kernel.deprecatedUid
import fleet.plugins.smartMode.common.impl.SmartModeProblem
import fleet.plugins.smartMode.common.impl.failedImportSmartModeProblem
import fleet.plugins.smartMode.common.impl.importingSucceedSmartModeInfo
import fleet.plugins.smartMode.frontend.api.raiseSmartModeProblem
import fleet.backend.startRunJsonDocuments
import fleet.common.bootWorkspace
import fleet.common.smartMode.registerSmartModeToggle
import fleet.common.document.EditorEntity
import fleet.common.document.key
import fleet.common.document.locationFileAddress
import fleet.common.document.render
import fleet.common.document.type
import fleet.frontend.actions.performActionById
import fleet.frontend.actions.registeredActionIds
import fleet.frontend.bootLocalHost
import fleet.frontend.layout.bootLayout
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.shownDialogs
import fleet.frontend.localHostId
import fleet.frontend.navigation.FileViewLocation
import fleet.frontend.navigation.NavigationCaretPosition
import fleet.frontend.navigation.fileViewId
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.navigationLocation
import fleet.frontend.navigation.openViews
import fleet.frontend.notifications.NotificationEntity
import fleet.frontend.notifications.press
import fleet.frontend.ui.gotoPanel.gotoPanelDialogKey
import fleet.frontend.ui.gotoPanel.openGotoPanel
import fleet.frontend.ui.gotoPanel.GotoProviderFactory
import fleet.frontend.ui.gotoPanel.performGotoPanelAction
import fleet.frontend.layout.actionContext
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.pluginsLoaded
import fleet.schema.frontend.api.ConfigSchemaDaemon
import fleet.schema.frontend.api.schemaCompletionsAt
import fleet.schema.frontend.api.schemaInspections
import fleet.schema.frontend.api.internal.schemaDocumentationAt
import kotlinx.coroutines.Dispatchers
import noria.ui.components.editor.EditorInput
import noria.ui.components.editor.focusedEditorInput
import noria.windowManagement.api.Key
import noria.windowManagement.api.ModifiersState
import noria.windowManagement.api.ModifierKey
import noria.windowManagement.extensions.windowManager
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import fleet.common.fs.SharedProjectRootEntity
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.tasksFlow
import fleet.frontend.run.api.v2.internal.withTaskProviderSession
import noria.model.ActionContext
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity
import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.frontend.run.impl.config.BrokenDocumentConfigEntry
import fleet.frontend.run.impl.v2.provider.runJsonContext
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.api.v2.internal.launchState
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.api.isTerminal
import fleet.kernel.waitForNotNull
import fleet.kernel.change
import fleet.kernel.shared
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestingState
import fleet.common.run.impl.test.producedBy
import com.jetbrains.rhizomedb.entities
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import fleet.frontend.layout.alertDialogKey
import fleet.frontend.ui.interceptClose
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.isDirectory

/** The class the host loads the plug-in through. */
const val RUN_PLUGIN_CLASS = "fleet.frontend.run.impl.RunPlugin"

const val HELP = """commands:
  screen                 print the open views, dialogs, goto panel and notifications
  actions                list the registered action ids
  action <id>            perform an action in the focused window
  open <path>[:line[:col]]  open a workspace file, caret on the line (from 1)
  type <text>            type into the goto panel, the focused editor, or the focused output or terminal
  key [Ctrl+|Alt+|Shift+]<name>  press Enter, Tab, Backspace, Delete, Left, Right, Up, Down, Home, End, or a letter with modifiers (e.g. Ctrl+C)
  pick <n>               pick row n (from 1) of the goto panel, or button n of the open dialog
  dot <n> <action>       run the dot action named <action> (e.g. Edit a Copy) of row n of the goto panel
  click <text>           click what shows <text> in the focused view (e.g. a link of an output line)
  press <n> [button]     press a button of notification n (from 1)
  test <state> <a/b/c>   report test c of suite a/b of the newest run as running, passed, failed or ignored, as a test runner would
  wait <ms>              let the plug-in work for a while
  tasks                  the v2 task states of each project root, once they settle
  configs                the configurations of each run.json: v1 entries, broken entries, v2 task states
  run <name>             launch the run.json configuration <name> and print its steps once they end
  build <command line>   make a build of a shell command line, as a project import would, and report how it ended
  goto <provider id>     open the goto panel of a registered provider (e.g. run/new-run-config)
  complete <line>:<col>  the schema completions at a place of the focused editor's file
  inspect                the schema problems of the focused editor's file
  doc <line>:<col>       the schema documentation paths at a place of the focused editor's file
  gutter                 the run buttons in the focused editor's gutter, by line
  gutter-click <line> [alt] [shift] [item <n>]  click the run button of a line, keys held, or item n of its popup
  close                  close the workspace and quit; asks first while tasks run (answer with pick)
  quit"""

/** A booted host: the plug-in loaded into the store, its workers running in [pluginScope]. */
class ExampleHost(val workspace: Path) {
  val pluginScope = PluginScope("run", Dispatchers.Default)
  val contributions = ContributionScope("run", pluginScope)
  private lateinit var backend: RunBackend

  fun boot() {
    Db.reset()
    bootLocalHost(workspace)
    bootWorkspace(workspace, localHostId)
    bootLayout(pluginScope)
    changeStore { registerSmartModeToggle() }
    backend = startRunBackend(pluginScope)
    startRunJsonDocuments(pluginScope)
    @Suppress("UNCHECKED_CAST")
    val plugin = Class.forName(RUN_PLUGIN_CLASS).kotlin.objectInstance as Plugin<Any?>
    changeStore {
      with(plugin) { contributions.load(pluginScope) }
    }
    contributions.startWorkers(pluginScope)
    pluginsLoaded.value = true
  }

  /** Loads [plugin], another plug-in, after the run plug-in, as the host does. */
  fun load(plugin: Plugin<Unit>) {
    val scope = ContributionScope(plugin::class.simpleName!!, pluginScope)
    changeStore { with(plugin) { scope.load(pluginScope) } }
    scope.startWorkers(pluginScope)
  }

  /** Stops the plug-in's coroutines. */
  fun shutdown() = pluginScope.coroutineContext.cancel()

  /** Runs one command; gives what the host shows in answer, or null to quit. */
  suspend fun command(line: String): String? {
    val (name, arg) = line.trim().split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    return when (name) {
      "quit", "exit" -> close("application")
      "close" -> close("workspace")
      "" -> ""
      "help" -> HELP
      "screen" -> screen()
      "actions" -> registeredActionIds().joinToString("\n")
      "action" -> performActionById(arg).let { settle(); "$it\n${screen()}" }
      "open" -> open(arg)
      "type" -> type(arg)
      "key" -> key(arg.split('+').last(), ModifiersState(arg.split('+').dropLast(1).map { ModifierKey.valueOf(if (it == "Ctrl") "Control" else it) }.toSet()))
        .let { if (it) { settle(); screen() } else "no key $arg here" }
      "pick" -> pick(arg.toInt() - 1).let { if (closing != null) closeOutcome() else it }
      "dot" -> arg.split(Regex("\\s+"), limit = 2).let { (n, action) -> openGotoPanel()?.dot(n.toInt() - 1, action) ?: return "no goto panel is open" }.let { settle(); screen() }
      "click" -> click(arg)
      "press" -> press(arg)
      "test" -> arg.split(Regex("\\s+"), limit = 2).let { (state, path) -> reportTest(TestingState.valueOf(state.replaceFirstChar { it.uppercase() }), path) }
      // the host draws its views all the while, so views that open meanwhile start to show what they hold
      "wait" -> { repeat(((arg.toLongOrNull() ?: 1000) / 100).toInt()) { screen(); delay(100) }; screen() }
      "tasks" -> tasks()
      "complete", "inspect", "doc" -> schemaHelp(name, arg)
      "configs" -> configs()
      "gutter" -> gutter()
      "gutter-click" -> arg.split(Regex("\\s+")).let { a -> gutterClick(a[0].toInt(), a.filter { it == "alt" || it == "shift" }, a.zipWithNext().firstOrNull { it.first == "item" }?.second?.toInt()) }
      "run" -> runConfig(arg)
      "build" -> build(arg)
      "goto" -> { lastFocusedWindow().let { performGotoPanelAction(listOf(GotoProviderFactory.ID(arg)), it.scope, it.actionContext()) }; settle(); screen() }
      else -> "unknown command: $name (try help)"
    }
  }

  /** A close (of the workspace, or a quit) waiting for the close interceptors to agree. */
  private var closing: Deferred<Boolean>? = null

  /** Closes once the close interceptors of [kind] agree: null then; what they ask meanwhile. */
  private suspend fun close(kind: String): String? {
    closing = pluginScope.async { interceptClose(kind) }
    return closeOutcome()
  }

  /** Null once the pending close goes on; the screen while an interceptor asks, or once the close is cancelled. */
  private suspend fun closeOutcome(): String? {
    val pending = closing ?: return screen()
    withTimeoutOrNull(5_000) { while (!pending.isCompleted && shownDialogs(alertDialogKey).isEmpty()) delay(50) }
    if (!pending.isCompleted) return screen()
    closing = null
    return if (pending.await()) null else "close cancelled\n" + screen()
  }

  /** Reports the test at [path] (suites, then its name) of the newest run node in [state]; each suite sums up its tests. */
  private suspend fun reportTest(state: TestingState, path: String): String {
    val run = RunNodeEntity.all().maxByOrNull { it.eid } ?: return "nothing runs"
    change {
      shared {
        val nodes = path.split('/').runningFold<String, TestNodeEntity?>(null) { parent, name ->
          TestNodeEntity.all().firstOrNull { it.producedBy == run && it.parent == parent && it.name == name } ?: new(TestNodeEntity) {
            it[TestNodeEntity.nameAttr] = name
            it[TestNodeEntity.statusAttr] = TestingState.Running
            it[TestNodeEntity.parentAttr] = parent
            it[TestNodeEntity.producedByAttr] = run
          }
        }.filterNotNull()
        nodes.last()[TestNodeEntity.statusAttr] = state
        nodes.dropLast(1).reversed().forEach { suite ->
          val states = entities(TestNodeEntity.parentAttr, suite).map { it.status }
          suite[TestNodeEntity.statusAttr] = when {
            TestingState.Failed in states -> TestingState.Failed
            states.any { !it.terminal } -> TestingState.Running
            else -> TestingState.Passed
          }
        }
      }
    }
    settle()
    return screen()
  }

  /**
   * Makes a build of [commandLine] as the host's project import does: its progress, its output,
   * then a failed-import problem or a succeeded info that refers to that output.
   */
  private suspend fun build(commandLine: String): String {
    val build = change { shared { new(BuildProgressEntity) { it[BuildProgressEntity.titleAttr] = commandLine } } }
    val exitCode = backend.runBuild(build.deprecatedUid(), listOf("sh", "-c", commandLine), FileAddress(localHostId, ProtocolPath(workspace.toString())))
    val problem = SmartModeProblem(if (exitCode == 0) importingSucceedSmartModeInfo else failedImportSmartModeProblem, BuildProgressId(build.deprecatedUid().id))
    change { raiseSmartModeProblem(problem, if (exitCode == 0) "Build succeeded" else "Build failed with exit code $exitCode") }
    settle()
    return screen()
  }

  /** Gives the plug-in's coroutines a moment to react. */
  private suspend fun settle() = delay(300)

  /** Presses [name] with [modifiers] in the focused editor, or else in the focused view's input. */
  private suspend fun key(name: String, modifiers: ModifiersState): Boolean =
    (focusedEditor()?.takeIf { modifiers == ModifiersState.NONE }?.key(name) ?: focusedInput()?.key?.invoke(Key(name), modifiers) ?: false)

  private fun focusedEditor(): EditorEntity? = lastFocusedWindow().focusedView?.content as? EditorEntity

  /** What the focused view (e.g. a terminal) does with typed text and keys: it is rendered again to find out. */
  private fun focusedInput(): EditorInput? {
    focusedEditorInput = null
    lastFocusedWindow().focusedView?.renderUi()
    return focusedEditorInput
  }

  private suspend fun open(arg: String): String {
    val parts = arg.split(':')
    val path = workspace.resolve(parts[0]).normalize()
    val line = parts.getOrNull(1)?.toLongOrNull() ?: 1
    val column = parts.getOrNull(2)?.toLongOrNull() ?: 1
    val file = FileAddress(localHostId, ProtocolPath(path.toString()))
    navigate(fileViewId, FileViewLocation(file.navigationLocation(), caretPositions = listOf(NavigationCaretPosition.LineColumn(line - 1, column - 1))))
    settle()
    return screen()
  }

  private suspend fun type(text: String): String {
    val panel = openGotoPanel()
    when {
      panel != null -> panel.type(text)
      focusedEditor() != null -> focusedEditor()!!.type(text)
      focusedInput() != null -> focusedEditorInput!!.text(text)
      else -> return "nothing to type into"
    }
    settle()
    return screen()
  }

  private suspend fun pick(index: Int): String {
    val dialog = shownDialogs().lastOrNull { it.key != gotoPanelDialogKey }
    val panel = openGotoPanel()
    when {
      dialog != null -> dialog.answer(index)
      panel != null -> panel.pick(index)
      else -> return "nothing to pick from"
    }
    settle()
    return screen()
  }

  private suspend fun click(text: String): String {
    val view = lastFocusedWindow().focusedView ?: return "no view is focused"
    val node = view.renderUi()?.walk()?.firstOrNull { it.onClick != null && it.text?.contains(text) == true }
               ?: return "nothing shows '$text' in ${view.title}"
    node.onClick!!.invoke()
    settle()
    return screen()
  }

  private suspend fun schemaHelp(name: String, arg: String): String {
    val document = focusedEditor()?.document ?: return "no editor is focused"
    val file = document.locationFileAddress ?: return "the document has no file"
    val text = document.content
    if (name == "inspect") return schemaInspections(contributions.contributions, text, file).joinToString("\n") { d ->
      val at = d.location.textRange().first.let { o -> text.substring(0, o).lines().let { "${it.size}:${it.last().length + 1}" } }
      "$at ${(d as? ConfigSchemaDaemon.Highlight)?.let { "${it.severity}: ${it.message}" } ?: d}"
    }.ifEmpty { "no problems" }
    val (line, column) = arg.split(':').map { it.trim().toInt() }
    val offset = text.lines().take(line - 1).sumOf { it.length + 1 } + column - 1
    if (name == "doc") return schemaDocumentationAt(contributions.contributions, text, file, offset).joinToString("\n").ifEmpty { "no documentation" }
    val items = schemaCompletionsAt(contributions.contributions, text, file, offset)
    return (items.take(20).map { "${it.presentableText}  -> ${it.value}${it.typeText?.let { t -> "  ($t)" } ?: ""}" } +
            listOfNotNull("... ${items.size - 20} more".takeIf { items.size > 20 })).joinToString("\n").ifEmpty { "no completions" }
  }

  private suspend fun press(arg: String): String {
    val (n, button) = arg.split(Regex("\\s+"), limit = 2).let { it[0].toInt() to it.getOrNull(1) }
    NotificationEntity.all().toList()[n - 1].press(button)
    settle()
    return screen()
  }

  /** The task states that a v2 task-provider session gives for each project root, once they settle. */
  private suspend fun tasks(): String = buildString {
    for (root in SharedProjectRootEntity.all()) {
      appendLine("== tasks of ${root.fileAddress.path.value}")
      withTimeoutOrNull(10_000) {
        withTaskProviderSession(TaskProviderContext.PROJECT, root.id) { tasksFlow(ActionContext(pluginScope)).debounce(500).first() }
      }?.tasks?.values?.forEach { appendLine("  ${it.presentation.title}: ${describe(it.noExplicitModifiersValue)}") }
    }
  }

  private suspend fun configs(): String = buildString {
    for (runJson in RunJsonConfigurationsEntity.all()) {
      val states = runJsonTasks(runJson)?.tasks?.values.orEmpty()
      val group = DocumentBasedRunConfigGroupEntity.all().firstOrNull { it.runDocument.document == runJson.document }
      appendLine("== ${runJson.document.locationFileAddress?.path}: ${group?.configs()?.map { it.name }}")
      BrokenDocumentConfigEntry.all().filter { it.runDocument.document == runJson.document }.forEach { appendLine("  broken: ${it.name} (${it.type})") }
      states.forEach { appendLine("  ${it.presentation.title}: ${describe(it.noExplicitModifiersValue)}") }
    }
  }

  private suspend fun runJsonTasks(runJson: RunJsonConfigurationsEntity): RunTasksResult<*>? = withTimeoutOrNull(10_000) {
    withTaskProviderSession(runJsonContext, runJson) { tasksFlow(ActionContext(pluginScope)).debounce(500).first() }
  }

  private suspend fun runConfig(name: String): String {
    val (state, result) = RunJsonConfigurationsEntity.all().firstNotNullOfOrNull { runJson ->
      runJsonTasks(runJson)?.let { r -> (r.tasks.values.firstOrNull { it.presentation.title == name }?.noExplicitModifiersValue as? RunTaskState.Succeed)?.to(r) }
    } ?: return "no configuration '$name' can be launched (see configs)"
    val launch = launchState(state, result) ?: return "the launch of '$name' failed"
    val steps = withTimeoutOrNull(30_000) { waitForNotNull { LaunchEntity.byUID(launch)?.steps?.takeIf { s -> s.isNotEmpty() && s.all { it.status.isTerminal() } } } }
    return (steps ?: LaunchEntity.byUID(launch)?.steps.orEmpty()).joinToString("\n", postfix = "\n") { "step ${it.taskPresentation.title}: ${it.status}" } + screen()
  }

  private fun describe(s: RunTaskState): String = s::class.simpleName + " " + when (s) {
    is RunTaskState.Succeed -> (listOf(s.params.launcherParams) + s.params.launcherModifiers.map { s.params.modifier(it)?.second }).joinToString(" ")
    is RunTaskState.Error -> s.reason
    is RunTaskState.ReqsNotSatisfied -> s.reqs.map { it.key.key.key }.distinct()
    is RunTaskState.DependencyFailed -> s.depId
  }

  fun screen(): String = buildString {
    val window = lastFocusedWindow()
    for (view in openViews(window)) {
      val focused = if (view == window.focusedView) " (focused)" else ""
      appendLine("== view: ${view.title}$focused")
      (view.content as? EditorEntity)?.let { append(it.render()) } ?: view.renderUi()?.let { body ->
        // its tab header (title, status badge) before what it shows
        view.spec.noria?.let { view.renderHeader(it) }?.let { append(it.render("  ")) }
        append(body.render("  "))
      }
    }
    for (dialog in shownDialogs()) {
      if (dialog.key == gotoPanelDialogKey) continue
      appendLine("== dialog")
      appendLine(dialog.toString().prependIndent("  "))
    }
    openGotoPanel()?.let { panel ->
      appendLine("== goto panel, query '${panel.query}'")
      append(panel.render().render("  "))
    }
    NotificationEntity.all().forEachIndexed { i, n ->
      appendLine("== notification ${i + 1}: ${listOfNotNull(n.title, n.text).joinToString(": ")}")
      if (n.buttons.isNotEmpty()) appendLine("  buttons: ${n.buttons.joinToString { it.text }}")
    }
    windowManager().openedUrls.forEach { appendLine("== opened in the browser: $it") }
  }
}

fun main(args: Array<String>) {
  val workspace = Path(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
  require(workspace.isDirectory()) { "Not a folder: $workspace" }
  val host = ExampleHost(workspace)
  host.boot()
  host.load(ExamplePlugin)
  println("Run plug-in loaded on $workspace. Type 'help' for commands.")
  while (true) {
    print("> ")
    System.out.flush()
    val line = readLine() ?: break
    val answer = try {
      runBlocking { host.command(line) } ?: break
    }
    catch (e: Exception) {
      "error: ${e.message}"
    }
    if (answer.isNotEmpty()) println(answer.trimEnd())
  }
  host.shutdown()
  kotlin.system.exitProcess(0)
}
