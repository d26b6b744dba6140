// Stand-in for the host's cell helpers (fleet.compose.runtime): a remembered cell holds what its block
// gave in this render pass.
package fleet.compose.runtime

import androidx.compose.runtime.State
import noria.Cell
import noria.NoriaContext
import noria.StateCell

fun <T> NoriaContext.rememberCell(block: NoriaContext.() -> T): Cell<T> = StateCell(block(this))

fun <T> NoriaContext.CellConsumer(cell: Cell<T>, body: NoriaContext.(State<T>) -> Unit) {
  body(object : State<T> {
    override val value: T get() = cell.read()
  })
}
