package fleet.frontend.run.api.pty

import fleet.common.run.api.StdinCommand
import fleet.frontend.run.impl.pty.model.PtyOutputState
import fleet.navigation.common.api.PtyOutput
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

import kotlinx.coroutines.flow.StateFlow

/**
 * Buffers and states are StateFlows, so collectors see only the latest value and may skip
 * intermediate ones.
 */
interface PtyOutputSubscription {
  val currentBuffer: StateFlow<PtyBuffer>
  val alternativeState: StateFlow<PtyOutputState>
  val mainState: StateFlow<PtyOutputState>
  val ptyOutput: PtyOutput
  suspend fun sendInput(input: StdinCommand)
  fun trySendInput(input: StdinCommand)
  companion object {
    internal val logger: KLogger = KLoggers.logger(PtyOutputSubscription::class)
  }
}
