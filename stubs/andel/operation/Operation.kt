// Stand-in for the host's text operations (andel.operation): retain/replace sequences over a whole text, and offsets rebased over them.
package andel.operation

import andel.editor.Document

sealed class Op {
  abstract val lenBefore: Long
  abstract val lenAfter: Long

  data class Retain(val len: Long) : Op() {
    override val lenBefore: Long get() = len
    override val lenAfter: Long get() = len
  }

  /** [before] (as it stands in the text) becomes [after]; an insert has an empty [before], a delete an empty [after]. */
  data class Replace(val before: String, val after: String) : Op() {
    override val lenBefore: Long get() = before.length.toLong()
    override val lenAfter: Long get() = after.length.toLong()
  }

  internal companion object {
    fun retain(len: Long): Retain? = if (len > 0) Retain(len) else null
  }
}

/** The ops cover the text they apply to from start to end. */
data class Operation(val ops: List<Op>)

/** Where [offset] is after [operation]: inside a replaced stretch it goes to the end of the new text, at its start it stays. */
internal fun Operation.rebase(offset: Long): Long {
  var before = 0L
  var after = 0L
  for (op in ops) {
    if (offset <= before) break
    if (op is Op.Replace && offset < before + op.lenBefore) return after + op.lenAfter
    before += op.lenBefore
    after += op.lenAfter
  }
  return offset - before + after
}

/** An offset taken at [version] of a document. */
data class CapturedOffset(val offset: Long, val version: Long)

/** The offset in the current text of [document], rebased over the edits made since it was taken. */
fun CapturedOffset.rebase(document: Document): Long {
  val missed = document.version - version
  if (missed < 0 || missed > document.recentOps.size) return offset.coerceIn(0, document.text.charCount)
  return document.recentOps.takeLast(missed.toInt()).fold(offset) { o, op -> op.rebase(o) }
}
