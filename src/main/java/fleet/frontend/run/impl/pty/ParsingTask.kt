/*
 * Bundles a span of text lines with the deferreds that receive its parsed markup.
 */
package fleet.frontend.run.impl.pty

import andel.text.TextLines

import kotlinx.coroutines.CompletableDeferred

data class ParsingTask(
  val lines: TextLines,
  val fromLine: Long,
  val toLine: Long,
  val results: List<CompletableDeferred<List<PtyMarkup>>>,
)
