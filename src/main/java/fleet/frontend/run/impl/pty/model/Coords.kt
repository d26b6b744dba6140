package fleet.frontend.run.impl.pty.model

/**
 * A cell of the pty screen: column [x] and row [y], both from 0, rows counted from the top of the
 * screen (not of the history).
 */
data class Coords(val x: Int, val y: Int)
