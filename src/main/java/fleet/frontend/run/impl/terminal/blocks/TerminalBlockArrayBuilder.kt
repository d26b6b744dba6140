/*
 * Appends one block with its length, execution state and block-relative markers.
 */
package fleet.frontend.run.impl.terminal.blocks

interface TerminalBlockArrayBuilder {
  fun add(length: Int, state: ExecutionUnitState?, markers: Array<TerminalMarker>)
}
