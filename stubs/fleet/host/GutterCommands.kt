// Stand-in for the host program's editor gutter (part of the example host): the run buttons of the focused
// editor, at the places the host's code vision gives, drawn by the renderer the plug-in contributes, and
// clicks on them with keys held.
package fleet.host

import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.heldKeyboardModifiers
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.SourcePosition
import fleet.common.document.locationFileAddress
import fleet.frontend.editor.components.EditorGutter
import fleet.frontend.editor.components.RunGutterRenderer
import fleet.frontend.editor.components.RunGutterWidget
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.internal.tasksFlow
import fleet.frontend.run.api.v2.internal.withTaskProviderSession
import fleet.frontend.run.impl.v2.gotoPanel.runV2EnabledKey
import fleet.frontend.settings.queryFrontendSettings
import fleet.protocol.code.daemon.DaemonApi.CodeVisionElementData.ExecutionCodeVisionElementData
import fleet.protocol.code.daemon.DaemonApi.ExecutionDescriptor
import fleet.schema.frontend.api.ConfigSchemaDaemon
import fleet.schema.frontend.api.schemaInspections
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import noria.UiNode
import noria.model.ActionContext
import java.util.WeakHashMap

private val gutters = WeakHashMap<ExampleHost, LinkedHashMap<EditorEntity, EditorGutter>>()

/**
 * The code vision of a document as the host's daemons give it: the run.json entries the schema daemons
 * mark; in other files the lines where the in-file task providers begin to offer other tasks than on
 * the line before, with run v2 on (the host has no language daemon to say where runnable code starts).
 */
private suspend fun ExampleHost.codeVision(document: DocumentEntity): Map<Long, RunGutterWidget> {
  val file = document.locationFileAddress ?: return emptyMap()
  val text = document.content.toString()
  val entries = schemaInspections(contributions.contributions, text, file).filterIsInstance<ConfigSchemaDaemon.Execution>()
  if (entries.isNotEmpty()) return entries.associate { it.location.textRange().first.toLong() to RunGutterWidget(it.data as? ExecutionCodeVisionElementData) }
  if (!queryFrontendSettings(runV2EnabledKey)) return emptyMap()
  val lineStarts = listOf(0L) + text.indices.filter { text[it] == '\n' && it + 1 < text.length }.map { it + 1L }
  val tasks = coroutineScope {
    lineStarts.map { offset ->
      async {
        withTimeoutOrNull(10_000) {
          withTaskProviderSession(TaskProviderContext.IN_FILE, SourcePosition(document, offset)) { tasksFlow(ActionContext(pluginScope)).debounce(500).first() }
        }?.tasks?.values.orEmpty().sortedBy { it.taskIdentifier }
      }
    }.awaitAll()
  }
  return lineStarts.indices.filter { tasks[it].isNotEmpty() && tasks[it].map { t -> t.taskIdentifier } != tasks.getOrNull(it - 1)?.map { t -> t.taskIdentifier } }
    .associate { i ->
      val ids = tasks[i].map { it.taskIdentifier }
      lineStarts[i] to RunGutterWidget(ExecutionCodeVisionElementData(tasks[i].joinToString { it.presentation.title },
                                                                        ExecutionDescriptor(ids.first().descriptor.id, ids.first().providerId.id),
                                                                        ids.map { it.providerId.id }.distinct().singleOrNull()))
    }
}

/** The focused editor, else the last one whose gutter was shown. */
private fun ExampleHost.focusedEditor(): EditorEntity? =
  lastFocusedWindow().focusedView?.content as? EditorEntity ?: gutters[this]?.keys?.lastOrNull()

private fun EditorEntity.lineOf(offset: Long): Int = document.content.take(offset.toInt()).count { it == '\n' } + 1

/** The gutter of [editor], its code vision computed anew when [refresh] or when it has none yet. */
private suspend fun ExampleHost.editorGutter(editor: EditorEntity, refresh: Boolean): EditorGutter? {
  val renderer = contributions.contributionsOf<RunGutterRenderer>().lastOrNull() ?: return null
  val known = gutters.getOrPut(this) { LinkedHashMap() }[editor]
  val gutter = known ?: EditorGutter(editor, lastFocusedWindow(), renderer).also { gutters.getValue(this)[editor] = it }
  if (refresh || known == null) gutter.show(codeVision(editor.document))
  return gutter
}

/** The run buttons of [editor]'s gutter, by line, as they show now. */
suspend fun ExampleHost.gutterButtons(editor: EditorEntity? = focusedEditor(), refresh: Boolean = false): Map<Int, UiNode> =
  editor?.let { editorGutter(it, refresh) }?.draw()?.mapKeys { editor.lineOf(it.key) }.orEmpty()

/** What the `gutter` command prints: every run button of [editor] with its line. */
suspend fun ExampleHost.gutter(editor: EditorEntity? = focusedEditor(), refresh: Boolean = true): String =
  gutterButtons(editor, refresh).entries.joinToString("") { (line, node) -> "line $line:\n${node.render("  ")}" }
    .ifEmpty { "no run buttons in the gutter" + (if (editor == null) " (no editor is focused)" else "") }

/** Clicks the run button at [line] of the focused editor with [keys] held ("alt", "shift"), or its popup's item [item] (from 1). */
suspend fun ExampleHost.gutterClick(line: Int, keys: List<String> = emptyList(), item: Int? = null): String {
  val editor = focusedEditor() ?: return "no editor is focused"
  // a user clicks a button shown for a moment, once what it loads when shown is there
  delay(300)
  val node = gutterButtons(editor)[line] ?: return "no run button at line $line"
  val target = if (item == null) node.walk().firstOrNull { it.kind == "icon" && it.onClick != null }
               else node.walk().filter { it.kind == "menu item" }.toList().getOrNull(item - 1)
  val click = target?.onClick ?: return "nothing to click at line $line"
  heldKeyboardModifiers = PointerKeyboardModifiers(keys.map { it.replaceFirstChar(Char::uppercase) }.toSet())
  try {
    click()
  }
  finally {
    heldKeyboardModifiers = PointerKeyboardModifiers()
  }
  // while the popup says it loads, the tasks are still collected
  delay(500)
  withTimeoutOrNull(5_000) { while (gutterButtons(editor)[line]?.walk()?.any { it.kind == "progress" } == true) delay(100) }
  delay(500)
  return gutter(editor, refresh = false) + "\n" + screen()
}
