/*
 * Closed set of outcomes: scroll update, no update, or closed.
 */
package fleet.frontend.run.impl.pty.model

sealed class UpdateType {
  data object UpdateScroll : UpdateType()
  data object UpdateNothing : UpdateType()
  data object Closed : UpdateType()
}
