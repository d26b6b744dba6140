// Stand-in for the host's durable view state (fleet.frontend.ui.db): kept per entity and name for as
// long as the host runs.
package fleet.frontend.ui.db

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import noria.StateCell
import java.util.concurrent.ConcurrentHashMap

private val durable = ConcurrentHashMap<Pair<Entity, String>, Pair<Entity?, StateCell<*>>>()

/** An entity made anew under the same id (in a new store) starts afresh. */
@Suppress("UNCHECKED_CAST")
fun <T> durableState(entity: Entity, name: String, default: () -> T): StateCell<T> {
  val stored = Db.entityOf(entity.eid)
  return durable.compute(entity to name) { _, kept -> kept?.takeIf { it.first === stored } ?: (stored to StateCell(default())) }!!.second as StateCell<T>
}

/** The durable state [state] gives for the initial value [init]; [key] names the initializer. */
fun <T> stateWithDurableInit(key: Any, init: () -> T, state: (T) -> StateCell<T>): StateCell<T> = state(init())
