/*
 * Calls onRemembered on the held observer and logs any failure instead of rethrowing it.
 */
package fleet.frontend.run.impl.v2.view

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class RememberObserverCallback(private val observer: Any?) : Function0<Unit> {
  override fun invoke(): Unit {
    // The cast sits inside the try, so an observer that is not a RememberObserver is logged rather
    // than thrown.
    try {
      (observer as RememberObserver).onRemembered()
    } catch (err: Throwable) {
      RuntimeLogger.logger.error(err, "Failed to call onRemembered on $observer")
    }
  }
}
