package fleet.frontend.run.impl.pty.view

/**
 * Mutable state holding the accumulated wheel delta and the last move position.
 */
internal class PtyHitState {
  var wheelDiffAcc = 0f
  var lastMovePosition = PtyHitPosition.DEFAULT
}
