/*
 * Receiver of a task type's onActivate block, giving it a coroutine scope.
 */
package fleet.frontend.run.api.v2

import kotlinx.coroutines.CoroutineScope

@RunDsl
interface TaskTypeScope : CoroutineScope {
}
