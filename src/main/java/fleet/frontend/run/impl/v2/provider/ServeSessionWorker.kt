/*
 * Runs a session's serving work by delegating straight to serveSession within the receiver scope.
 */
package fleet.frontend.run.impl.v2.provider

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.serveSessionWorker(session: TaskProviderSessionEntity) {
  serveSession(session)
}
