/*
 * Notifies an observer that it was remembered, logging rather than throwing any error, including a
 * failed cast.
 */
package fleet.frontend.run.api.view

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class RunGutterRememberCallback2(private val observer: Any) : Function0<Unit> {
    override fun invoke() {
        // The catch covers every Throwable, so the invoker keeps going after a failure.
        try {
            (observer as RememberObserver).onRemembered()
        } catch (throwable: Throwable) {
            RuntimeLogger.logger.error(throwable, "Failed to call onRemembered on $observer")
        }
    }
}
