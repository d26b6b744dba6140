/*
 * A visible offset span with its text and its latest scroll author.
 */
package fleet.frontend.run.impl.pty.model

import andel.text.Text
import andel.text.TextRange

internal data class VisibleOffsets(val from: Long, val to: Long, val text: Text, val latestScrollAuthor: Any) {
  internal fun toTextRange() = TextRange(from, to)
}
