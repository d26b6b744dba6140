/*
 * Casts the stored observer to RememberObserver and calls onRemembered on it. Any throwable from
 * the call or the cast is logged through the runtime logger instead of propagating.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class RememberOnRemembered(
  private val observer: Any,
) : Function0<Unit> {
  override fun invoke() {
              try {
                (observer as RememberObserver).onRemembered()
              }
              catch (throwable: Throwable) {
                RuntimeLogger.logger.error(throwable, "Failed to call onRemembered on $observer")
              }
  }
}
