/*
 * Suspends until the session's invalidation channel yields a value or closes, then applies
 * invalidationChange to the session in a database change.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.firstOrNull

internal suspend fun CoroutineScope.watchSessionInvalidation(session: TaskProviderSessionEntity) {
  session.invalidationChannel.consumeAsFlow().firstOrNull()
  change {
    invalidationChange(session)
  }
}
