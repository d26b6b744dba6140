package fleet.frontend.run.impl.pty.view

/**
 * A cell of the pty's grid that a pointer hit: column [col] and row [row], rows counted from the
 * first visible line.
 */
data class PtyHitPosition(val col: Long, val row: Long) {
  companion object {
    val DEFAULT = PtyHitPosition(0L, 0L)
  }
}
