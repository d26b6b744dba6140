// Stand-in for the host's editor front end (fleet.frontend.editor): the editors shown in a view,
// text search sessions that really search the text, the editor's rendering settings, and the key of
// the editor entity in the data an editor's gutter renderers get.
package fleet.frontend.editor

import andel.editor.*
import andel.lines.FixedWidthSoftWrapBuilder
import andel.lines.LinesCache
import andel.intervals.Interval
import andel.intervals.Intervals
import andel.text.Text
import andel.text.charSequence
import com.jetbrains.rhizomedb.*
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.settings.SettingsKey
import fleet.util.nextLongValue
import fleet.util.openmap.Key
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import noria.model.components.editor.MarkupData
import noria.model.components.editor.RenderLineNumbers
import noria.model.components.editor.TextAttributesKey
import noria.ui.components.editor.CaretRenderers

/** An editor shown in a view (a tab of the file view). */
data class EditorLayoutEntity(override val eid: EID) : Entity {
  val editor: EditorEntity by editorAttr
  val document: DocumentEntity get() = editor.document

  companion object : EntityType<EditorLayoutEntity>(EditorLayoutEntity::class, ::EditorLayoutEntity) {
    val editorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY)
    val viewAttr = optionalRef<Entity>("view", RefFlags.CASCADE_DELETE_BY)
  }
}

object EditorEntityKey : Key<EditorEntity, Editor>

/** The editors shown in [view], oldest first. */
fun editorLayouts(view: Entity): List<EditorLayoutEntity> = entities(EditorLayoutEntity.viewAttr, view).sortedBy { it.eid }

@JvmName("editorLayoutsOf")
fun Entity.editorLayouts(): List<EditorLayoutEntity> = editorLayouts(this)

enum class EditorLayoutFocusPlace { Editor, SearchPanel }

/** What is searched for: [text] as it is, ignoring case. */
data class SearchQuery(val text: String)

/** The query for a search started at [caret]: its selection, else the word under it. */
fun searchQueryForCaret(caret: Caret, text: Text): SearchQuery {
  val chars = text.view().charSequence()
  val p = caret.position
  if (caret.hasSelection()) return SearchQuery(chars.substring(minOf(p.selectionStart, p.selectionEnd).toInt(), maxOf(p.selectionStart, p.selectionEnd).toInt()))
  val at = caret.offset.toInt().coerceIn(0, chars.length)
  var from = at
  var to = at
  while (from > 0 && chars[from - 1].isLetterOrDigit()) from--
  while (to < chars.length && chars[to].isLetterOrDigit()) to++
  return SearchQuery(chars.substring(from, to))
}

interface BaseTextSearch : Entity {
  val query: SearchQuery get() = this[queryAttr]

  companion object : Mixin<BaseTextSearch>(BaseTextSearch::class) {
    val queryAttr = requiredTransient<SearchQuery>("query")
  }
}

enum class SearchMode { FIND }

enum class TextSearchStatus { NOT_STARTED, FINISHED }

sealed interface TextSearchRangeThreshold {
  /** At most [limit] matches are marked. */
  data class Explicit(val limit: Long) : TextSearchRangeThreshold
}

/** A search in one text; its matches are kept as markup intervals. */
interface TextSearchSessionEntity : BaseTextSearch {
  val searchIntervals: Intervals<Long, out MarkupData>?
  fun ChangeScope.setSearchIntervals(intervals: Intervals<Long, out MarkupData>?)

  companion object : Mixin<TextSearchSessionEntity>(TextSearchSessionEntity::class, BaseTextSearch) {
    val rangeThresholdAttr = requiredTransient<TextSearchRangeThreshold>("rangeThreshold")
    val totalCountAttr = requiredValue("totalCount", Long.serializer())
    val modeAttr = requiredTransient<SearchMode>("mode")
    val findInputDataAttr = optionalTransient<Any>("findInputData")
    val replaceInputDataAttr = optionalTransient<Any>("replaceInputData")
    val searchStatusAttr = requiredTransient<TextSearchStatus>("searchStatus")
  }
}

private object SearchResultMarkup : MarkupData {
  override val priority: Int = 100
  override fun attributesKey() = TextAttributesKey("searchResult")
}

/** Searches the text of [editor] for [query] and stores every match in [session]. */
fun ChangeScope.researchAll(session: TextSearchSessionEntity, editor: Editor, query: SearchQuery, selectNearest: Boolean) {
  val matches = if (query.text.isEmpty()) emptyList()
                else Regex(Regex.escape(query.text), RegexOption.IGNORE_CASE).findAll(editor.document.text.view().charSequence()).filter { it.value.isNotEmpty() }.toList()
  val limit = (session[TextSearchSessionEntity.rangeThresholdAttr] as? TextSearchRangeThreshold.Explicit)?.limit ?: Long.MAX_VALUE
  val marked = matches.take(limit.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()).map {
    Interval(nextLongValue(), it.range.first.toLong(), it.range.last + 1L, false, false, SearchResultMarkup as MarkupData)
  }
  session[BaseTextSearch.queryAttr] = query
  session[TextSearchSessionEntity.totalCountAttr] = matches.size.toLong()
  with(session) { setSearchIntervals(Intervals.fromIntervals(marked)) }
  session[TextSearchSessionEntity.searchStatusAttr] = TextSearchStatus.FINISHED
}

@Serializable
sealed interface FontFeaturesSetting {
  @Serializable
  data class List(val features: kotlin.collections.List<String>) : FontFeaturesSetting
}

object EditorRenderingSettingsKeys {
  val fontFamily = SettingsKey(serializer = String.serializer(), defaultValue = "Monospaced", id = "editor.fontFamily")
  val fontSize = SettingsKey(serializer = Float.serializer(), defaultValue = 13f, id = "editor.fontSize")
  val lineSpacing = SettingsKey(serializer = Float.serializer(), defaultValue = 1.2f, id = "editor.lineSpacing")
  val caretShape = SettingsKey(serializer = CaretRenderers.serializer(), defaultValue = CaretRenderers.Vertical, id = "editor.caretShape")
  val showFoldings = SettingsKey(serializer = Boolean.serializer(), defaultValue = true, id = "editor.showFoldings")
  val lineNumbers = SettingsKey(serializer = RenderLineNumbers.serializer(), defaultValue = RenderLineNumbers.On, id = "editor.lineNumbers")
  val showLineStatus = SettingsKey(serializer = Boolean.serializer(), defaultValue = true, id = "editor.showLineStatus")
}

/** The editor's state as an andel editor: its document's text with its caret (kept inside the text). */
fun EditorEntity.asEditor(reactive: Boolean): SimpleEditorState {
  val state = document.state
  val p = caretPosition
  fun clamp(o: Long) = o.coerceIn(0, state.text.charCount)
  val caret = Caret(CaretPosition(clamp(p.offset), clamp(p.selectionStart), clamp(p.selectionEnd)), null, eid.toLong())
  return SimpleEditorState(state, SimpleMultiCaretState(listOf(caret)), SimpleEditorLayout(LinesCache(FixedWidthSoftWrapBuilder(Float.POSITIVE_INFINITY, 0f, false))))
}
