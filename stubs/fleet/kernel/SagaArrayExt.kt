// Stand-in for the host's kernel (fleet.kernel): a saga bound to an array of entities, whose body may give a value.
package fleet.kernel

import com.jetbrains.rhizomedb.Entity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Launches [body] in [scope], bound to [entities]; what it gives is dropped. */
fun <T> saga(scope: CoroutineScope, entities: Array<out Entity>, body: suspend CoroutineScope.() -> T): Job =
  scope.saga(*entities) { body() }
