// Stand-in for the host's editor model (noria.model.components.editor): the state of an editor view,
// its data keys, text attribute keys (kept as values, never painted) and markup.
package noria.model.components.editor

import andel.editor.Editor
import andel.editor.MutableEditor
import andel.editor.SimpleEditorState
import andel.editor.SimpleMutableEditor
import andel.editor.mutate
import andel.intervals.Interval
import andel.operation.CapturedOffset
import andel.text.TextRange
import andel.text.TextView
import andel.text.charSequence
import androidx.compose.ui.graphics.Color
import fleet.compose.foundation.text.NoriaTextDecoration
import fleet.compose.theme.ThemeKey
import kotlinx.coroutines.Job
import kotlinx.serialization.Serializable
import noria.model.LastAppearedDataKey

/** The editor of a view; [mutate] applies a change to it at once, or hands it to [schedule] (the owner of the state) when given. */
class EditorModel(state: SimpleEditorState, private val schedule: ((MutableEditor.() -> Unit) -> Unit)? = null) {
  @Volatile var state: SimpleEditorState = state
    private set
  val editor: Editor get() = state

  fun mutate(f: MutableEditor.() -> Unit): Job {
    if (schedule != null) schedule.invoke(f) else synchronized(this) { state = state.mutate(f) }
    return Job().apply { complete() }
  }
}

object EditorDataKeys {
  val editorModel = LastAppearedDataKey<EditorModel>("editor/model")
  val targetOffset = LastAppearedDataKey<CapturedOffset>("editor/target-offset")
}

/** The text of the primary caret's selection, or null when nothing is selected. */
fun MutableEditor.copy(): String? {
  val p = (this as? SimpleMutableEditor)?.state?.multiCaret?.primaryCaret?.position ?: return null
  if (p.selectionStart == p.selectionEnd) return null
  return document.text.view().charSequence().substring(minOf(p.selectionStart, p.selectionEnd).toInt(), maxOf(p.selectionStart, p.selectionEnd).toInt())
}

/** How a piece of text looks: named, with optional theme keys and colours. */
data class TextAttributesKey(
  val name: String,
  val foregroundRaw: ThemeKey<Color>? = null,
  val foreground: Color? = null,
  val backgroundRaw: ThemeKey<Color>? = null,
  val background: Color? = null,
  val effectColor: ThemeKey<Color>? = null,
  val bold: Boolean = false,
  val italic: Boolean = false,
  val contrastCheck: ContrastCheck? = null,
  val noriaTextDecoration: NoriaTextDecoration? = null,
  val hasLineMarker: Boolean = false,
) {
  val key: ThemeKey<Any?> get() = ThemeKey("editor.$name")
}

data class ContrastCheck(val foreground: ThemeKey<Color>, val background: ThemeKey<Color>)

/** The attribute keys of the editor colour scheme. */
object editorScheme {
  val text = TextAttributesKey("text")
  val link = TextAttributesKey("link")
  val alwaysVisibleLink = TextAttributesKey("alwaysVisibleLink")
  val composableText = TextAttributesKey("composableText")
  val selection = TextAttributesKey("selection")
  val selectionFocused = TextAttributesKey("selectionFocused")
}

/** A piece of markup over a range of a document. */
interface MarkupData {
  val priority: Int
  fun attributesKey(): TextAttributesKey
}

/** A highlighter that folds its own state [S] through the ranges it is asked to highlight. */
interface ClosedSyntaxHighlighter<S> {
  fun init(): S
  fun highlightRange(state: S, textView: TextView, range: TextRange): Pair<List<Interval<*, TextAttributesKey>>, S>
}

enum class HoverableKind {
  HyperLink;

  companion object {
    fun set(vararg kinds: HoverableKind): Set<HoverableKind> = kinds.toSet()
  }
}

@Serializable
enum class RenderLineNumbers { On, Off, Relative }

/** A popup shown over the editor at an offset. */
interface EditorPopup {
  val offset: Long
}
