@file:JvmName("FleetTypeAheadTerminalModelKt")

package fleet.frontend.run.impl.terminal

import andel.tokens.Tokens
import andel.tokens.replaceTokensInRange
import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.notifications.createErrorNotification

import fleet.frontend.run.impl.pty.model.PtyLexeme

internal fun Tokens<PtyLexeme>.removeRange(from: Long, to: Long): Tokens<PtyLexeme> {
  // Requires 0 <= from <= to <= charCount; otherwise this throws IllegalArgumentException.
  require(from in 0..to && to <= charCount)
  return replaceTokensInRange(from.toInt(), to.toInt(), emptyList())
}

/** Tells the user type-ahead broke the terminal's state and is now off: [message] says how. */
internal fun ChangeScope.fireErrorNotificationChange(message: String) {
  createErrorNotification("Terminal type-ahead was turned off after an error:\n$message", title = "Terminal")
}
