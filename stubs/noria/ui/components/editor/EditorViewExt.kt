// Stand-in for the host's editor view (noria.ui.components.editor): it shows every line of its text
// as a text node, each range its highlighter styles otherwise than most of the text as a style node,
// and each highlight as a markup node (clicked through [onClick]), and reports all
// lines as visible to the viewport observer of the data; the view rendered last with [input] takes
// what is typed. What it renders in a view gives the actions performed there its model, target
// offset and context actions (the modifier's and its own Select All).
package noria.ui.components.editor

import andel.editor.CaretPosition
import andel.editor.SimpleMultiCaretState
import andel.editor.SimpleMutableEditor
import andel.operation.CapturedOffset
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import andel.text.Text
import andel.text.TextRange
import andel.text.textLines
import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt
import noria.model.components.editor.ClosedSyntaxHighlighter
import noria.NoriaContext
import noria.UiRecorder
import noria.element
import noria.model.Action
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.ContextActionsKey
import noria.model.buildAction
import noria.model.components.editor.EditorDataKeys
import noria.model.components.editor.EditorModel
import noria.shown
import noria.windowManagement.api.Key
import noria.windowManagement.api.ModifiersState
import java.util.Collections
import java.util.WeakHashMap

/** What a view does with typed [text] and pressed keys ([key] gives whether it used the key). */
class EditorInput(val text: (String) -> Unit, val key: (Key, ModifiersState) -> Boolean)

/** The input of the editor view rendered last with one; the example host types into it. */
@Volatile var focusedEditorInput: EditorInput? = null

/** Per view (its render context): what its editor gives the action context. */
internal val editorFocusData: MutableMap<NoriaContext, ActionContext.() -> Unit> = Collections.synchronizedMap(WeakHashMap())

private val selectAll = buildAction(ActionId("editor/select-all"), "Select All") {
  shortcut(CommonTrigger.SelectAll)
  val model = required(EditorDataKeys.editorModel)
  callback {
    model.value.mutate {
      val editor = this as SimpleMutableEditor
      editor.state = editor.state.copy(multiCaret = SimpleMultiCaretState(CaretPosition(0, 0, editor.document.text.charCount), 0f))
    }
  }
}

fun NoriaContext.EditorView(
  editorData: EditorData,
  modifier: Modifier = Modifier,
  onClick: ((offset: Long) -> Unit)? = null,
  input: EditorInput? = null,
  editorModel: EditorModel? = null,
) {
  val text = editorData.editor.document.text
  val lines = text.view().textLines()
  editorData.meta[EditorViewportObserverKey]?.invoke(
    EditorViewport(lines.map { EditorViewport.VisualLine(it.fromChar, it.toCharExcludingSeparator, it.lineNumber) },
                   MonospacedFontMetrics(8.dp, 16.dp)), this)
  if (input != null) focusedEditorInput = input
  val model = editorModel ?: EditorModel(editorData.editor)
  val actions = modifier.element<List<Action>>("contextActions").orEmpty() + selectAll
  editorFocusData[this] = {
    put(EditorDataKeys.editorModel, model)
    put(EditorDataKeys.targetOffset, CapturedOffset(model.editor.multiCaret.primaryCaret.offset, model.editor.document.version))
    put(ContextActionsKey, actions)
  }
  shown("editor", null, modifier) {
    lines.forEach { UiRecorder.node("text", it.toString()) }
    styledRanges(editorData.highlighter, text).forEach { (range, look) -> UiRecorder.node("style", "$look: ${text.toString().substring(range)}") }
    // markup left from an older text (e.g. search results) shows only what is still there
    editorData.highlights.query(0, text.charCount).filter { it.from < text.charCount }.forEach { markup ->
      val shownText = text.toString().substring(markup.from.toInt(), markup.to.coerceAtMost(text.charCount).toInt())
      val key = markup.data.attributesKey()
      UiRecorder.node("markup", "${key.name}${key.effectColor?.let { " (${it.name})" }.orEmpty()}: $shownText", onClick?.let { { it(markup.from) } })
    }
  }
}

/** The ranges that [highlighter] gives another look than most of [text], each with what differs. */
private fun styledRanges(highlighter: ClosedSyntaxHighlighter<*>, text: Text): List<Pair<IntRange, String>> {
  @Suppress("UNCHECKED_CAST") val h = highlighter as ClosedSyntaxHighlighter<Any?>
  val ranges = h.highlightRange(h.init(), text.view(), TextRange(0, text.charCount)).first
    .map { it.from.toInt() until it.to.toInt() to it.data.copy(hasLineMarker = false) }
  val plain = ranges.groupBy { it.second }.maxByOrNull { (_, r) -> r.sumOf { it.first.count() } }?.key ?: return emptyList()
  fun Color.hex() = listOf(red, green, blue).joinToString("", "#") { "%02x".format((it * 255).roundToInt()) }
  return ranges.filter { it.second != plain && !it.first.isEmpty() }.map { (range, key) ->
    range to listOfNotNull(
      key.foregroundRaw?.takeIf { it != plain.foregroundRaw }?.name, key.foreground?.hex(),
      key.backgroundRaw?.takeIf { it != plain.backgroundRaw }?.let { "on ${it.name}" }, key.background?.let { "on ${it.hex()}" },
      "bold".takeIf { key.bold }, "italic".takeIf { key.italic }, "underline".takeIf { key.noriaTextDecoration != null },
    ).joinToString(" ")
  }
}
