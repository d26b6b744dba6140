// Stand-in for the host's editor view (noria.ui.components.editor): it shows every line of its text
// as a text node and each highlight as a markup node (clicked through [onClick]), and reports all
// lines as visible to the viewport observer of the data; the view rendered last with [input] takes
// what is typed.
package noria.ui.components.editor

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import andel.text.textLines
import noria.NoriaContext
import noria.UiRecorder
import noria.shown
import noria.windowManagement.api.Key
import noria.windowManagement.api.ModifiersState

/** What a view does with typed [text] and pressed keys ([key] gives whether it used the key). */
class EditorInput(val text: (String) -> Unit, val key: (Key, ModifiersState) -> Boolean)

/** The input of the editor view rendered last with one; the example host types into it. */
@Volatile var focusedEditorInput: EditorInput? = null

fun NoriaContext.EditorView(
  editorData: EditorData,
  modifier: Modifier = Modifier,
  onClick: ((offset: Long) -> Unit)? = null,
  input: EditorInput? = null,
) {
  val text = editorData.editor.document.text
  val lines = text.view().textLines()
  editorData.meta[EditorViewportObserverKey]?.invoke(
    EditorViewport(lines.map { EditorViewport.VisualLine(it.fromChar, it.toCharExcludingSeparator, it.lineNumber) },
                   MonospacedFontMetrics(8.dp, 16.dp)), this)
  if (input != null) focusedEditorInput = input
  shown("editor", null, modifier) {
    lines.forEach { UiRecorder.node("text", it.toString()) }
    editorData.highlights.query(0, text.charCount).forEach { markup ->
      val shownText = text.toString().substring(markup.from.toInt(), markup.to.toInt())
      UiRecorder.node("markup", "${markup.data.attributesKey().name}: $shownText", onClick?.let { { it(markup.from) } })
    }
  }
}
