/*
 * Wraps a cell as either a typed PTY output cell or an untyped fallback.
 */
package fleet.frontend.run.impl.pty

import fleet.frontend.run.impl.pty.model.PtyOutputState

import noria.Cell

sealed interface BufferBasedPtyViewCell {
  data class Pty(val cell: Cell<PtyOutputState>) : BufferBasedPtyViewCell

  data class Unknown(val cell: Cell<*>) : BufferBasedPtyViewCell
}
