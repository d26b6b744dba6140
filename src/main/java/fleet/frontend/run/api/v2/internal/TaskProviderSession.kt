package fleet.frontend.run.api.v2.internal

import kotlinx.coroutines.CoroutineScope

/**
 * Sealed, so its implementations must be in this module and package.
 */
sealed interface TaskProviderSession: CoroutineScope
