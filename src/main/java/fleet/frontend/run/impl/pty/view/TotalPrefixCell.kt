/*
 * Concatenates the trimmed prefix followed by the icon prefix on each call, so "ab" and "X" yield
 * "abX".
 */
package fleet.frontend.run.impl.pty.view

import androidx.compose.runtime.State
import noria.NoriaContext

internal class TotalPrefixCell(
  val trimmedPrefixState: State<String>,
  val iconPrefixState: State<String>
) : Function1<NoriaContext, String> {
  override fun invoke(context: NoriaContext) = "${trimmedPrefixState.value}${iconPrefixState.value}"
}
