// Stand-in for the host's plug-in scope (fleet.kernel.plugins): changes started from a plug-in's scope.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.transactor
import kotlinx.coroutines.Deferred

/** Runs [body] as one transaction of the store, now or later. */
fun <T> PluginScope.changeAsync(body: ChangeScope.() -> T): Deferred<T> = transactor().changeAsync(body)
