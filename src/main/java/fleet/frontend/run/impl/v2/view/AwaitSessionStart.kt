/*
 * Suspends until every provider of the given session reports started, then waits one more second
 * before returning.
 */
package fleet.frontend.run.impl.v2.view

import fleet.frontend.run.impl.v2.provider.TaskProviderSessionEntity
import fleet.frontend.run.impl.v2.provider.allProvidersStarted
import fleet.kernel.waitFor
import kotlinx.coroutines.delay

internal suspend fun awaitSessionStart(session: TaskProviderSessionEntity) {
  waitFor {
    session.allProvidersStarted
  }
  delay(1_000)
}
