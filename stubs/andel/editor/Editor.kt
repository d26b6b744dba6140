// Stand-in for the host's editor model (andel.editor): a document with components, carets with selection, and the mutation of an editor state.
package andel.editor

import andel.intervals.Intervals
import andel.lines.Fold
import andel.lines.Inlay
import andel.lines.Interline
import andel.lines.LinesCache
import andel.operation.Operation
import andel.operation.rebase
import andel.text.Text
import fleet.util.nextLongValue

/** A piece of state kept beside a document's text and told of every edit. */
interface DocumentComponent {
  fun edit(before: Text, after: Text, edit: Operation)
}

interface DocumentComponentKey<T : DocumentComponent>

data class DocumentComponents(private val components: Map<DocumentComponentKey<*>, DocumentComponent> = emptyMap()) {
  @Suppress("UNCHECKED_CAST")
  operator fun <T : DocumentComponent> get(key: DocumentComponentKey<T>): T? = components[key] as T?

  internal val all: Collection<DocumentComponent> get() = components.values
}

/** A text at [version] (one per edit); keeps the last edits so captured offsets can be rebased. */
data class Document(
  val text: Text,
  val components: DocumentComponents = DocumentComponents(),
  val version: Long = 0,
  val recentOps: List<Operation> = emptyList(),
) {
  fun edit(operation: Operation): Document {
    val after = text.edit(operation)
    components.all.forEach { it.edit(text, after, operation) }
    return copy(text = after, version = version + 1, recentOps = (recentOps + operation).takeLast(KEPT_OPS))
  }

  private companion object {
    const val KEPT_OPS = 64
  }
}

/** The caret at [offset] with the selection [selectionStart, selectionEnd). */
data class CaretPosition(val offset: Long, val selectionStart: Long = offset, val selectionEnd: Long = offset)

data class Caret(val position: CaretPosition, val vCol: Float?, val caretId: Long) {
  val offset: Long get() = position.offset
  val selectionStart: Long get() = position.selectionStart
  val selectionEnd: Long get() = position.selectionEnd

  fun hasSelection(): Boolean = selectionStart != selectionEnd
}

data class SimpleMultiCaretState(val carets: List<Caret>) {
  constructor(position: CaretPosition, vCol: Float) : this(listOf(Caret(position, vCol, nextLongValue())))

  val primaryCaret: Caret get() = carets.first()
  val primaryCaretId: Long get() = primaryCaret.caretId
}

enum class EditorScrollKind { Exact, Smallest }

data class EditorScrollCommand(
  val from: Long,
  val to: Long,
  val fromKind: EditorScrollKind,
  val toKind: EditorScrollKind,
  val withAnimation: Boolean,
  val uid: Long,
  val author: Any?,
)

data class SimpleEditorLayout(
  val linesCacheImpl: LinesCache,
  val inlays: Intervals<Long, Inlay> = Intervals.empty(),
  val interlines: Intervals<Long, Interline> = Intervals.empty(),
  val folds: Intervals<Long, Fold> = Intervals.empty(),
)

interface Editor {
  val document: Document
  val multiCaret: SimpleMultiCaretState
}

data class SimpleEditorState(
  override val document: Document,
  override val multiCaret: SimpleMultiCaretState,
  val editorLayout: SimpleEditorLayout,
  val scrollCommand: EditorScrollCommand? = null,
) : Editor

interface MutableDocument {
  val text: Text
  fun edit(operation: Operation)
}

interface MutableEditor {
  val document: MutableDocument
  fun scrollTo(command: EditorScrollCommand)
}

/** Edits [state] in place: document edits move the carets along. */
class SimpleMutableEditor(var state: SimpleEditorState) : MutableEditor {
  override val document: MutableDocument = object : MutableDocument {
    override val text: Text get() = state.document.text

    override fun edit(operation: Operation) {
      val carets = state.multiCaret.carets.map { c ->
        val p = c.position
        c.copy(position = CaretPosition(operation.rebase(p.offset), operation.rebase(p.selectionStart), operation.rebase(p.selectionEnd)))
      }
      state = state.copy(document = state.document.edit(operation), multiCaret = SimpleMultiCaretState(carets))
    }
  }

  inner class LayoutRef {
    var state: SimpleEditorLayout
      get() = this@SimpleMutableEditor.state.editorLayout
      set(value) {
        this@SimpleMutableEditor.state = this@SimpleMutableEditor.state.copy(editorLayout = value)
      }
  }

  val editorLayout: LayoutRef = LayoutRef()

  override fun scrollTo(command: EditorScrollCommand) {
    state = state.copy(scrollCommand = command)
  }
}

fun SimpleEditorState.mutate(f: MutableEditor.() -> Unit): SimpleEditorState = SimpleMutableEditor(this).apply(f).state
