/*
 * Backs the sealed session with its session entity and takes coroutineContext from the wrapped
 * scope, so coroutines launched on the session run as children of that scope.
 */
package fleet.frontend.run.api.v2.internal

import fleet.frontend.run.impl.v2.provider.TaskProviderSessionEntity
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

internal data class TaskProviderSessionImpl(val session: TaskProviderSessionEntity, val scope: CoroutineScope) : TaskProviderSession {
  override val coroutineContext: CoroutineContext get() = scope.coroutineContext
}
