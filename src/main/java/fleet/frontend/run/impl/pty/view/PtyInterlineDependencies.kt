package fleet.frontend.run.impl.pty.view

import andel.lines.Interline
import andel.text.Text

import fleet.frontend.run.impl.pty.model.LaunchedProcesses

/**
 * Data class, so equality changes whenever any of these inputs changes.
 */
data class PtyInterlineDependencies(
  val text: Text,
  val launchedProcesses: LaunchedProcesses,
  val firstHistoryLineNumber: Long,
  val parsingResults: List<List<Interline>>,
)
