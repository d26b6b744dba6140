/*
 * Keeps one lazily filled markup slot per text line and keeps that list aligned with the text as
 * it is edited. For each edit, the character ranges of the replace operations are turned into line
 * ranges before and after the edit. The affected slots are then reset to new, incomplete
 * deferreds. Slots are added or removed so that each changed region ends up with as many entries
 * as it has lines after the edit.
 */
package fleet.frontend.run.impl.pty

import andel.editor.DocumentComponent
import andel.editor.DocumentComponentKey
import andel.operation.Op
import andel.operation.Operation
import andel.text.Text
import andel.text.textLines
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.mutate
import kotlinx.coroutines.CompletableDeferred
import kotlin.math.min

/**
 * Entries are indexed by line number. Each edit resizes the list by the change in line count, so
 * it stays in step with the document's lines.
 */
class PtyHyperlinkComponent(var lines: PersistentList<CompletableDeferred<List<PtyMarkup>>>) : DocumentComponent {
  companion object : DocumentComponentKey<PtyHyperlinkComponent>

  @OptIn(ExperimentalStdlibApi::class)
  override fun edit(before: Text, after: Text, edit: Operation) {
    var cursorBefore = 0L
    var cursorAfter = 0L

    val linesBefore = before.view().textLines()
    val linesAfter = after.view().textLines()

    /**
     * Each Replace becomes the span of lines its character range touches, in both the old and the
     * new text. Retains only move the cursors forward.
     */
    val replaces = edit.ops.mapNotNull { op ->
      try {
        when (op) {
          is Op.Replace -> {
            LineReplace(
              beforeFrom = linesBefore.atCharOffset(cursorBefore).lineNumber,
              beforeTo = linesBefore.atCharOffset(cursorBefore + op.lenBefore).lineNumber,
              afterFrom = linesAfter.atCharOffset(cursorAfter).lineNumber,
              afterTo = linesAfter.atCharOffset(cursorAfter + op.lenAfter).lineNumber,
            )
          }
          is Op.Retain -> null
        }
      } finally {
        // This runs in finally, so every op advances both cursors, and later ops resolve against
        // the right offsets.
        cursorBefore += op.lenBefore
        cursorAfter += op.lenAfter
      }
    }.toList()


    // Replaces are applied from the last one so that earlier line indices stay valid.
    lines = lines.mutate { mut ->
      for (replace in replaces.reversed()) {
        // Each count is the number of line breaks the span crosses. For example, a replace inside
        // a single line gives 0.
        val beforeCnt = (replace.beforeTo - replace.beforeFrom).toInt()
        val afterCnt = (replace.afterTo - replace.afterFrom).toInt()

        // The first min+1 lines of the region get fresh deferreds, which drops any markup computed
        // for their old content.
        repeat(min(beforeCnt, afterCnt) + 1) { idx ->
          mut[replace.beforeFrom.toInt() + idx] = CompletableDeferred()
        }
        // For example, beforeCnt 1 and afterCnt 3 resets two slots and inserts two at beforeTo+1
        // and beforeTo+2, leaving four slots, one per new line.
        if (beforeCnt <= afterCnt) {
          repeat(afterCnt - beforeCnt) { idx ->
            mut.add(replace.beforeTo.toInt() + idx + 1, CompletableDeferred())
          }
        }
        else {
          // This removes from beforeTo downward so the indices still to be removed stay valid. For
          // example, beforeCnt 3 and afterCnt 1 removes beforeTo and then beforeTo-1, leaving two
          // slots.
          repeat(beforeCnt - afterCnt) { idx ->
            mut.removeAt(replace.beforeTo.toInt() - idx)
          }
        }
      }
    }
  }
}
