@file:JvmName("FleetTypeAheadTerminalModelKt")

package fleet.frontend.run.impl.terminal

import andel.tokens.Tokens
import andel.tokens.replaceTokensInRange

import fleet.frontend.run.impl.pty.model.PtyLexeme

internal fun Tokens<PtyLexeme>.removeRange(from: Long, to: Long): Tokens<PtyLexeme> {
  // Requires 0 <= from <= to <= charCount; otherwise this throws IllegalArgumentException.
  require(from in 0..to && to <= charCount)
  return replaceTokensInRange(from.toInt(), to.toInt(), emptyList())
}
