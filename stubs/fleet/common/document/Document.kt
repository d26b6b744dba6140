// Stand-in for the host's documents and editors (fleet.common.document): a document holds a text
// (an andel Document, so offsets captured in it can be rebased over its edits), a media type and
// the file it was read from; an editor shows a document with a caret and selection. Lines and
// columns in this file's API count from 1.
package fleet.common.document

import andel.editor.CaretPosition
import andel.editor.Document
import andel.editor.MutableEditor
import andel.editor.SimpleEditorState
import andel.editor.mutate
import andel.text.*
import com.jetbrains.rhizomedb.*
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.LocalFsApi
import fleet.api.workspace.document.MediaType
import fleet.frontend.editor.asEditor
import fleet.frontend.editor.components.EditorNotificationEntity
import fleet.kernel.change
import fleet.util.UID
import fleet.util.nextLongValue
import kotlinx.serialization.builtins.serializer

data class DocumentEntity(override val eid: EID) : Entity {
  val uid: UID by uidAttr
  val state: Document by stateAttr
  val text: Text get() = state.text
  val content: CharSequence get() = text.view().charSequence()

  companion object : EntityType<DocumentEntity>(DocumentEntity::class, ::DocumentEntity) {
    val uidAttr = requiredValue("uid", UID.serializer(), Indexing.UNIQUE)
    val stateAttr = requiredTransient<Document>("state")
    val mediaTypeAttr = optionalValue("mediaType", MediaType.serializer())
  }
}

/** Ties a document to the file it was read from (and is saved to). */
data class DocumentFileEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by documentAttr
  val fileAddress: FileAddress by fileAddressAttr

  companion object : EntityType<DocumentFileEntity>(DocumentFileEntity::class, ::DocumentFileEntity) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)
    val fileAddressAttr = requiredValue("fileAddress", FileAddress.serializer(), Indexing.UNIQUE)
  }
}

/** Something attached to a document; it goes with the document. */
interface DocumentComponentEntity : Entity {
  companion object : Mixin<DocumentComponentEntity>(DocumentComponentEntity::class) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
  }
}

data class LineColumn(val line: Int, val column: Int)

data class LineColumnRange(val start: LineColumn, val end: LineColumn)

/** A document shown with a caret and selection; the editor focused last has the highest [focusStamp]. */
data class EditorEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by documentAttr
  val caretPosition: CaretPosition by caretAttr
  val visible: Boolean by visibleAttr
  val focusStamp: Long by focusStampAttr

  val caret: LineColumn get() = document.text.lineColumn(caretPosition.offset)
  val selection: LineColumnRange?
    get() = caretPosition.takeIf { it.selectionStart != it.selectionEnd }?.let {
      LineColumnRange(document.text.lineColumn(minOf(it.selectionStart, it.selectionEnd)), document.text.lineColumn(maxOf(it.selectionStart, it.selectionEnd)))
    }
  val selectedText: String?
    get() = caretPosition.takeIf { it.selectionStart != it.selectionEnd }?.let {
      document.content.substring(minOf(it.selectionStart, it.selectionEnd).toInt(), maxOf(it.selectionStart, it.selectionEnd).toInt())
    }

  companion object : EntityType<EditorEntity>(EditorEntity::class, ::EditorEntity) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
    val caretAttr = requiredTransient<CaretPosition>("caret")
    val visibleAttr = requiredValue("visible", Boolean.serializer())
    val focusStampAttr = requiredValue("focusStamp", Long.serializer())
  }
}

private fun Text.lineColumn(offset: Long): LineColumn {
  val o = offset.coerceIn(0, charCount).toInt()
  val line = view().lineAt(o)
  return LineColumn(line.line + 1, o - view().lineStartOffset(line) + 1)
}

private fun Text.offsetOf(line: Int, column: Int): Long {
  val l = (line - 1).coerceIn(0, lineCount.line - 1).line
  return (view().lineStartOffset(l) + column - 1L).coerceIn(view().lineStartOffset(l).toLong(), view().lineEndOffset(l))
}

val DocumentEntity.mediaType: MediaType? get() = this[DocumentEntity.mediaTypeAttr]

/** Counts the edits of the document. */
val DocumentEntity.timestamp: Long get() = state.version

@get:JvmName("documentFileEntityOf")
val DocumentEntity.documentFileEntity: DocumentFileEntity? get() = entity(DocumentFileEntity.documentAttr, this)

fun DocumentEntity.getDocumentFileEntity(): DocumentFileEntity? = documentFileEntity

@JvmName("getDocumentFileEntityOf")
fun getDocumentFileEntity(document: DocumentEntity): DocumentFileEntity? = document.documentFileEntity

@get:JvmName("locationFileAddressOf")
val DocumentEntity.locationFileAddress: FileAddress? get() = documentFileEntity?.fileAddress

fun DocumentEntity.getLocationFileAddress(): FileAddress? = locationFileAddress

/** A document read from no file (a scratch) is temporary. */
val DocumentEntity.isScratch: Boolean get() = documentFileEntity == null

@JvmName("isScratchDocument")
fun DocumentEntity.isScratch(): Boolean = isScratch

fun DocumentEntity.location(): FileDescriptor.Document = FileDescriptor.Document(uid)

fun SourcePosition(sourceDocument: DocumentEntity, offset: Long): fleet.api.SourcePosition = fleet.api.SourcePosition(sourceDocument.location(), offset)

private val mediaTypes = mapOf(
  "json" to "application/json", "kt" to "text/x-kotlin", "kts" to "text/x-kotlin", "java" to "text/x-java",
  "py" to "text/x-python", "js" to "text/javascript", "ts" to "text/typescript", "sh" to "application/x-sh",
  "md" to "text/markdown", "xml" to "application/xml", "yaml" to "application/yaml", "yml" to "application/yaml",
  "txt" to "text/plain", "go" to "text/x-go", "rs" to "text/rust",
)

/** The media type of a file, from its extension. */
fun mediaTypeOf(fileName: String): MediaType? = mediaTypes[fileName.substringAfterLast('.', "").lowercase()]?.let(::MediaType)

/** A new document holding [text], read from [file] if any. */
fun ChangeScope.newDocument(text: Text, file: FileAddress? = null): DocumentEntity {
  val document = new(DocumentEntity) {
    set(DocumentEntity.uidAttr, UID.random())
    set(DocumentEntity.stateAttr, Document(text))
    set(DocumentEntity.mediaTypeAttr, file?.let { mediaTypeOf(it.path.name) })
  }
  if (file != null) new(DocumentFileEntity) {
    set(DocumentFileEntity.documentAttr, document)
    set(DocumentFileEntity.fileAddressAttr, file)
  }
  return document
}

/** The document of [file], read from disk the first time. */
suspend fun openDocument(file: FileAddress): DocumentEntity {
  entity(DocumentFileEntity.fileAddressAttr, file)?.let { return it.document }
  val text = Text.fromString(LocalFsApi.readFile(file.path).decodeToString())
  return change { entity(DocumentFileEntity.fileAddressAttr, file)?.document ?: newDocument(text, file) }
}

/** Writes the text of the document back to its file. */
suspend fun DocumentEntity.save() {
  val file = locationFileAddress ?: return
  LocalFsApi.writeFile(file.path, content.toString().encodeToByteArray())
}

/** The editor focused last, if any. */
fun focusedEditor(): EditorEntity? = EditorEntity.all().maxByOrNull { it.focusStamp }

/** Applies [f] to this editor's state and stores the document and caret it leaves. */
fun ChangeScope.edit(editor: EditorEntity, caret: (SimpleEditorState) -> CaretPosition, f: MutableEditor.() -> Unit = {}) {
  val after = editor.asEditor(false).mutate(f)
  if (after.document != editor.document.state) editor.document[DocumentEntity.stateAttr] = after.document
  editor[EditorEntity.caretAttr] = caret(after)
  editor[EditorEntity.focusStampAttr] = nextLongValue()
}

suspend fun EditorEntity.moveCaret(line: Int, column: Int) = change {
  edit(this@moveCaret, { CaretPosition(it.document.text.offsetOf(line, column)) })
}

/** Types [typed] at the caret, replacing the selection. */
suspend fun EditorEntity.type(typed: String) = change {
  val p = caretPosition
  val (from, to) = if (p.selectionStart != p.selectionEnd) minOf(p.selectionStart, p.selectionEnd).toInt() to maxOf(p.selectionStart, p.selectionEnd).toInt()
                   else p.offset.toInt() to p.offset.toInt()
  edit(this@type, { CaretPosition(from + typed.length.toLong()) }) {
    if (to > from) document.edit(deleteOperation(document.text.view(), from, to))
    if (typed.isNotEmpty()) document.edit(insertOperation(document.text.view(), from, typed))
  }
}

/** Presses a key: Enter, Tab, Backspace, Delete, Left, Right, Up, Down, Home or End; false for any other. */
suspend fun EditorEntity.key(name: String): Boolean {
  val text = document.text
  val p = caretPosition
  val at = p.offset.coerceIn(0, text.charCount)
  val (line, column) = caret
  val move = when (name.lowercase()) {
    "enter" -> return true.also { type("\n") }
    "tab" -> return true.also { type("\t") }
    "backspace", "delete" -> {
      if (p.selectionStart != p.selectionEnd) return true.also { type("") }
      val (from, to) = if (name.lowercase() == "backspace") (at - 1) to at else at to (at + 1)
      if (from >= 0 && to <= text.charCount) change {
        edit(this@key, { CaretPosition(from) }) { document.edit(deleteOperation(document.text.view(), from.toInt(), to.toInt())) }
      }
      return true
    }
    "left" -> (at - 1).coerceAtLeast(0)
    "right" -> (at + 1).coerceAtMost(text.charCount)
    "up" -> if (line > 1) text.offsetOf(line - 1, column) else at
    "down" -> if (line < text.lineCount.line) text.offsetOf(line + 1, column) else at
    "home" -> text.offsetOf(line, 1)
    "end" -> text.offsetOf(line, Int.MAX_VALUE / 2)
    else -> return false
  }
  change { edit(this@key, { CaretPosition(move) }) }
  return true
}

/** The editor as the host prints it: file, caret, notifications, then the numbered lines with the caret as '|'. */
fun EditorEntity.render(): String = buildString {
  val (line, column) = caret
  appendLine("editor ${document.locationFileAddress?.path ?: "scratch"} at $line:$column${selectedText?.let { " selected '$it'" } ?: ""}")
  entities(EditorNotificationEntity.editorAttr, this@render).forEach { appendLine("  notification: ${it.title} (at ${document.text.lineColumn(it.position).let { p -> "${p.line}:${p.column}" }})") }
  val chars = document.content
  val o = caretPosition.offset.coerceIn(0, chars.length.toLong()).toInt()
  val marked = chars.substring(0, o) + "|" + chars.substring(o)
  marked.lines().forEachIndexed { i, l -> appendLine("%4d  %s".format(i + 1, l)) }
}
