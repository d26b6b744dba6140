/*
 * Invokes onRemembered on an observer cast to RememberObserver, logging any Throwable, including a
 * failed cast, instead of propagating it.
 */
package fleet.frontend.run.impl.v2.view

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class RunGutterOnRemembered(
  private val observer: Any
) : () -> Unit {
  override fun invoke() {
    try {
      (observer as RememberObserver).onRemembered()
    }
    catch (e: Throwable) {
      RuntimeLogger.logger.error(e, "Failed to call onRemembered on ${observer}")
    }
  }
}
