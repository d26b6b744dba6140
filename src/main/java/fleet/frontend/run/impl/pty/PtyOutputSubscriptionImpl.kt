/*
 * Wraps a PTY output together with its buffer and state flows. Input commands are queued in a
 * channel that buffers up to 1024 entries, and inputImpl exposes that channel for reading.
 */
package fleet.frontend.run.impl.pty

import fleet.common.run.api.StdinCommand
import fleet.frontend.run.api.pty.PtyBuffer
import fleet.frontend.run.api.pty.PtyOutputSubscription
import fleet.frontend.run.impl.pty.model.PtyOutputState
import fleet.navigation.common.api.PtyOutput
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

class PtyOutputSubscriptionImpl(
  override val ptyOutput: PtyOutput,
  val softWrapEnabled: Boolean,
  override val currentBuffer: MutableStateFlow<PtyBuffer>,
  override val mainState: MutableStateFlow<PtyOutputState>,
  override val alternativeState: MutableStateFlow<PtyOutputState>,
) : PtyOutputSubscription {
  val inputImpl = Channel<StdinCommand>(1024)
  private val initiated = AtomicBoolean(false)

  override fun trySendInput(input: StdinCommand) {
    // trySend does not suspend. When the buffer is full the command is dropped and the result is
    // ignored.
    inputImpl.trySend(input)
  }

  override suspend fun sendInput(input: StdinCommand) {
    // This suspends until the channel has room.
    inputImpl.send(input)
  }
}
