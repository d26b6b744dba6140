/*
 * A callback that tells an observer it was remembered and logs any exception instead of passing it
 * to the caller.
 */
package fleet.frontend.run.api.view

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class RunGutterRememberCallback1(private val observer: Any) : Function0<Unit> {
    override fun invoke() {
        // An argument that is not a RememberObserver fails the cast, and that failure is caught
        // and logged too.
        try {
            (observer as RememberObserver).onRemembered()
        } catch (throwable: Throwable) {
            RuntimeLogger.logger.error(throwable, "Failed to call onRemembered on $observer")
        }
    }
}
