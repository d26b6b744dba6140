/*
 * Keeps a pty output view's scroll position in step between a followed session and its followers,
 * using one key and a (line number, range) pair. The followed side reads the visible offsets and
 * turns them into a line number counted from firstHistoryLineNumber plus a range relative to that
 * line's start. The following side maps the pair back to document offsets through linesView and
 * scrolls the editor. Both sides must use the same key and serializer so the pair round-trips.
 */
package fleet.frontend.run.impl.pty.view

import andel.text.TextRange
import andel.text.line

import androidx.compose.runtime.Composable

import fleet.frontend.following.hasFollowers
import fleet.frontend.run.impl.pty.model.PtyLinesView
import fleet.frontend.run.impl.pty.model.VisibleOffsets
import fleet.frontend.ui.following.onFollowed
import fleet.frontend.ui.following.onFollowing

import kotlinx.serialization.builtins.PairSerializer
import kotlinx.serialization.builtins.serializer

import noria.NoriaContext
import noria.StateCell
import noria.set
import noria.state
import noria.model.components.editor.EditorModel

import andel.editor.EditorScrollCommand
import andel.editor.EditorScrollKind

import fleet.frontend.run.impl.pty.model.PtyScrollCommandAuthor
import fleet.util.nextLongValue

@Composable
internal fun NoriaContext.ptyScrollFollowing(
  editorModel: EditorModel,
  visibleOffsets: StateCell<VisibleOffsets>,
  linesView: PtyLinesView,
  firstHistoryLineNumber: Long,
) {
  onFollowing(
    key = PtyFollowingKey,
    kserializer = PairSerializer(Long.serializer(), TextRange.serializer()),
    follow = { (lineNumber, offsets) ->
      val actualOffsets = if (firstHistoryLineNumber > lineNumber) {
        // When the shared line comes before the first history line held here, the offsets are used
        // unshifted.
        offsets
      }
      else {
        val offsetInServerLines = linesView.lineStartOffset((lineNumber - firstHistoryLineNumber).line)
        TextRange(offsets.start + offsetInServerLines, offsets.end + offsetInServerLines)
      }

      val oldRangeCell = state<TextRange?> { null }
      val oldRange = oldRangeCell.read()
      if (oldRange != actualOffsets &&
          actualOffsets.start >= 0 &&
          actualOffsets.end >= 0) {
        // The cell starts empty, so the first shared range scrolls. Later, repeats and negative
        // offsets are skipped.
        editorModel.mutate {
          // A fresh uid is made for each command, and the author tag marks the scroll as coming
          // from the pty.
          scrollTo(
            EditorScrollCommand(
              actualOffsets.start,
              actualOffsets.end,
              EditorScrollKind.Smallest,
              EditorScrollKind.Smallest,
              withAnimation = true,
              uid = nextLongValue(),
              author = PtyScrollCommandAuthor
            )
          )
        }
      }
      oldRangeCell.set(actualOffsets)
    }
  )

  // the visible range is shared as a line number plus offsets relative to that line's start
  onFollowed(
    key = PtyFollowingKey,
    kserializer = (PairSerializer(Long.serializer(), TextRange.serializer())),
    compute = {
      val range = visibleOffsets.read().toTextRange()

      val (start, end) = range

      if (start == -1L && end == -1L) {
        0L to TextRange(start, end)
      }
      else {
        val line = linesView.lineAt(start.toInt())
        val startOfLine = linesView.lineStartOffset(line)
        (firstHistoryLineNumber + line.line) to TextRange(start - startOfLine, end - startOfLine)
      }
    },
  )
}
