// Stand-in for the host's editor view (noria.ui.components.editor): what an editor view shows (its
// state, markup, carets, layout and meta data), kept as plain values; metrics are fixed-size cells.
package noria.ui.components.editor

import andel.editor.Editor
import andel.editor.EditorScrollCommand
import andel.editor.SimpleEditorState
import andel.editor.SimpleMultiCaretState
import andel.intervals.Intervals
import andel.lines.Fold
import andel.lines.Inlay
import andel.lines.Interline
import andel.lines.LinesLayout
import andel.operation.CapturedOffset
import andel.operation.rebase
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import fleet.common.document.EditorEntity
import fleet.compose.theme.Theme
import fleet.frontend.editor.EditorLayoutFocusPlace
import fleet.frontend.ui.editor.SimpleEditorViewSettings
import fleet.util.openmap.BoundedOpenMap
import fleet.util.openmap.Key
import kotlinx.serialization.Serializable
import noria.model.components.editor.ClosedSyntaxHighlighter
import noria.model.components.editor.EditorPopup
import noria.model.components.editor.HoverableKind
import noria.model.components.editor.MarkupData
import kotlin.math.roundToLong

@Serializable
enum class CaretRenderers {
  Vertical, VerticalThin, Block, Outline, Underline;

  /** How the caret is drawn; drawing is not done here, so the shape is its own renderer. */
  val caretRenderer: CaretRenderers get() = this
}

data class CaretStyle(val color: Color, val isBlinking: Boolean, val isWideChar: Boolean = false, val caretRenderer: CaretRenderers)

/** The size of one character cell. */
data class CharacterMetrics(val width: Dp, val height: Dp)

data class MonospacedFontMetrics(val charWidth: Dp, val effectiveLineHeight: Dp)

interface LinesCacheResizer {
  suspend fun resize(width: Dp, density: Density, compositionLocalMap: CompositionLocalMap, monospacedFontMetrics: MonospacedFontMetrics): Boolean
}

/** Identifies the view that hosts an editor's interlines. */
data class InterlineHostKey(val id: Any)

object AlignSymbolsByGrid : Key<Unit, Editor>
object PaintCurrentLine : Key<Boolean, Editor>
object EditorScrollCommandTimestampKey : Key<MutableState<Long>, Editor>
object EditorViewportObserverKey : Key<(EditorViewport, Any) -> Unit, Editor>
object InterlineHostKeyEditorDataKey : Key<InterlineHostKey, Editor>

/** The visible lines of an editor, laid out in cells of [cell] size from the top-left corner. */
class EditorViewport(val lines: List<VisualLine>, private val cell: MonospacedFontMetrics) {
  data class VisualLine(val from: Long, val to: Long, val lineNumber: Long) {
    val start: Long get() = from
    val end: Long get() = to
    val visualLineNumber: Long get() = lineNumber
  }

  data class Hit(val offset: Long)

  val textChunks: Map<Long, VisualLine> = lines.associateBy { it.lineNumber }
  val spaceWidth: Dp get() = cell.charWidth

  fun lineAtOffset(offset: Long): VisualLine? = lines.firstOrNull { offset in it.from..it.to }

  fun offsetToPoint(offset: Long): DpOffset? = lineAtOffset(offset)?.let {
    DpOffset(Dp(cell.charWidth.value * (offset - it.from)), Dp(cell.effectiveLineHeight.value * lines.indexOf(it)))
  }

  fun pointToOffset(point: DpOffset, clampToLine: Boolean): Hit {
    val line = lines[(point.y.value / cell.effectiveLineHeight.value).toInt().coerceIn(lines.indices)]
    val column = (point.x.value / cell.charWidth.value).roundToLong().coerceAtLeast(0)
    return Hit(if (clampToLine) (line.from + column).coerceAtMost(line.to) else line.from + column)
  }
}

/** Everything an editor view shows. */
data class EditorData(
  val editor: SimpleEditorState,
  val theme: Theme,
  val settings: SimpleEditorViewSettings,
  val highlighter: ClosedSyntaxHighlighter<*>,
  val carets: List<SimpleMultiCaretState>,
  val highlights: Intervals<Long, MarkupData>,
  val inlays: Intervals<Long, Inlay>,
  val interlines: Intervals<Long, Interline>,
  val foldableRegions: Intervals<Long, Any?>,
  val folds: Intervals<Long, Fold>,
  val scrollCommand: EditorScrollCommand?,
  val popups: List<EditorPopup>,
  val editorFocusPlace: EditorLayoutFocusPlace?,
  val caretStyle: (SimpleMultiCaretState, Boolean) -> CaretStyle,
  val linesCache: LinesLayout,
  val linesCacheResizer: LinesCacheResizer?,
  val meta: BoundedOpenMap<Editor, Any>,
  val hyperlinkGatherer: () -> Set<HoverableKind>,
  val inlayRenderer: (Inlay) -> Unit,
  val interlineRenderer: (Interline, BoundedOpenMap<Editor, Any>) -> Unit,
  val foldsRenderer: (Fold) -> Unit,
)

/** The data of a view of this editor state, before the view adds its own markup. */
fun <S> SimpleEditorState.editorData(
  editorEntity: EditorEntity?,
  theme: Theme,
  settings: SimpleEditorViewSettings,
  highlighterKey: Any?,
  highlighter: ClosedSyntaxHighlighter<S>,
  inlayRenderer: (Inlay) -> Unit = {},
  interlineRenderer: (Interline, BoundedOpenMap<Editor, Any>) -> Unit = { _, _ -> },
  foldsRenderer: (Fold) -> Unit = {},
): EditorData = EditorData(
  this, theme, settings, highlighter, listOf(multiCaret), Intervals.empty(), editorLayout.inlays, editorLayout.interlines,
  Intervals.empty(), editorLayout.folds, scrollCommand, emptyList(), null,
  { _, focused -> CaretStyle(Color.Unspecified, focused, caretRenderer = CaretRenderers.Vertical) },
  editorLayout.linesCacheImpl, null, BoundedOpenMap.empty(), { emptySet() }, inlayRenderer, interlineRenderer, foldsRenderer,
)

/** The offset an action targets: [targetOffset] as of now, else the primary caret. */
fun targetOffsetOrPrimaryCaret(targetOffset: CapturedOffset?, editor: Editor): Long =
  targetOffset?.rebase(editor.document) ?: editor.multiCaret.primaryCaret.offset
