/*
 * Records which PTY outputs should be shown and, for each such record, runs a pipeline that
 * attaches to the output and keeps two state flows current. The ChangeScope function adds at most
 * one PtySubscriptionEntity per holder, plus a PtyOwnerEntity when none exists. The worker handles
 * each subscription entity by reading command batches through the attacher and splitting them
 * between two bounded channels by screen buffer. It folds each channel through withPtyStateFlow
 * into mainState or alternativeState, while the router publishes the active buffer through
 * currentBuffer.
 */
package fleet.frontend.run.impl.pty

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.PtyCommand
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.common.run.impl.PtyOwnerEntity
import fleet.common.run.impl.terminal.TerminalMetaEntity
import fleet.frontend.run.api.pty.PtyBuffer
import fleet.frontend.run.impl.pty.model.withPtyStateFlow
import fleet.frontend.run.impl.pty.view.ptyOwnerEntity
import fleet.frontend.run.impl.terminal.TerminalContextEntity
import fleet.frontend.run.impl.terminal.TerminalTabEntity
import fleet.frontend.user.currentUser
import fleet.kernel.waitForNotNull
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.WorkerEntity
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.rpc.client.durable
import fleet.util.async.use
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

fun ChangeScope.subscribeToPtyOutput(
  outputHolderEntity: PtyOutputSubscriberEntity,
  attacher: TmpAttacher,
  connection: PtyOutputSubscriptionImpl,
) {
  // The null check on ownerAttr stops a holder from getting a second subscription, so the worker
  // runs one pipeline per holder; a holder that no longer exists gets none.
  val shouldSubscribe = outputHolderEntity.exists() && PtySubscriptionEntity.ownerAttr.entity(outputHolderEntity) == null
  if (shouldSubscribe) {
    PtySubscriptionEntity.new {
      it[PtySubscriptionEntity.ownerAttr] = outputHolderEntity
      it[PtySubscriptionEntity.attacherAttr] = attacher
      it[PtySubscriptionEntity.connectionAttr] = connection
    }
    // The user who first shows an output owns it: only they may clear it (see defaultClearPtyOutputEnabled).
    if (ptyOwnerEntity(outputHolderEntity) == null) {
      new(PtyOwnerEntity) {
        it[PtyOwnerEntity.ptyAttr] = outputHolderEntity
        it[PtyOwnerEntity.ownerAttr] = currentUser()
      }
    }
  }
}

fun ContributionScope.ptyOutputSubscriberWorker(): WorkerEntity =
  worker {
    PtySubscriptionEntity.each().launchOnEach { ptySubscriptionEntity ->
      val holderEntity = ptySubscriptionEntity.owner
      val attacher = ptySubscriptionEntity.attacher
      val output = ptySubscriptionEntity.connection
      val ptyOutput = output.ptyOutput

      if (holderEntity is TerminalTabEntity) {
        launch {
          // Suspends until the terminal's meta entity points at a PTY state entity, then builds
          // the terminal context from its shell; it runs beside the pipeline instead of delaying
          // it.
          val ptyStateEntity = waitForNotNull { TerminalMetaEntity.ptyStateEntityAttr.entity(holderEntity.ptyOutputEntity) }
          TerminalContextEntity(holderEntity, output.inputImpl, ptyStateEntity.shell)
        }
      }

      // Bounded channels: once 1024 batches are queued, send in the router suspends until the
      // matching state-flow consumer catches up.
      val mainOutput = Channel<List<PtyCommand>>(1024)
      val alternativeOutput = Channel<List<PtyCommand>>(1024)

      // Read before any new command arrives and used as the starting states that each flow folds
      // new commands onto.
      val mainInitialState = output.mainState.value
      val alternativeInitialState = output.alternativeState.value

      coroutineScope {

        launch {
          subscribeToPtyOutput(attacher, output.inputImpl, mainOutput, alternativeOutput, output.currentBuffer)
        }

        launch {
          withPtyStateFlow(ptyOutput, holderEntity, output.inputImpl, mainOutput, mainInitialState) { flow ->
            flow.collect {
              output.mainState.value = it
            }
          }
        }

        launch {
          withPtyStateFlow(ptyOutput, holderEntity, output.inputImpl, alternativeOutput, alternativeInitialState) { flow ->
            flow.collect {
              output.alternativeState.value = it
            }
          }
        }
      }
    }
  }

private suspend fun subscribeToPtyOutput(
  attacher: TmpAttacher,
  input: ReceiveChannel<StdinCommand>,
  mainOutput: SendChannel<List<PtyCommand>>,
  alternativeOutput: SendChannel<List<PtyCommand>>,
  currentBuffer: MutableStateFlow<PtyBuffer>,
) {
  mainOutput.use {
    alternativeOutput.use {
      // Declared outside durable so that, if its block runs again, attach is given the newest
      // timestamp already seen instead of 0.
      var lastTimestamp = 0L
      var isAlternative = false
      val switchBufferTimestamps = ArrayDeque<Pair<Long, Boolean>>()
      // The seed keeps the deque non-empty, and its head gives the buffer for commands older than
      // any recorded switch, starting on main.
      switchBufferTimestamps.add(-1L to false)
      durable {
        coroutineScope {
          val flow = attacher.attach(input.receiveAsFlow(), lastTimestamp)
          // Screen updates are left out of lastTimestamp; a batch that holds only screen updates,
          // or nothing, keeps the previous value.
          flow.collect { commands ->
            lastTimestamp = commands.filter { it !is PtyCommand.UpdateScreen }.maxOfOrNull { it.timestamp }
                            ?: lastTimestamp
            val toMainOutput = mutableListOf<PtyCommand>()
            val toAlternativeOutput = mutableListOf<PtyCommand>()

            commands.forEach { command ->
              val isAlternativeCommand = if (command is PtyCommand.UpdateScreen) {
                if (isAlternative != command.screen.alternateBuffer) {
                  isAlternative = !isAlternative
                  currentBuffer.value = if (isAlternative) PtyBuffer.ALTERNATIVE else PtyBuffer.MAIN
                  //add changing state after this input
                  switchBufferTimestamps.addLast(command.timestamp to isAlternative)
                }
                isAlternative
              }
              else {
                // Worked case: with the deque at [(-1,false)], a screen update at 10 switches to
                // alternative and adds (10,true). An output command at 5 keeps the head and goes
                // to main, and so does one at 10 because the test is strict. One at 12 drops the
                // head and goes to alternative.
                while (switchBufferTimestamps.size > 1 && command.timestamp > switchBufferTimestamps[1].first) {
                  //remove passed state changes
                  switchBufferTimestamps.removeFirst()
                }

                // The head's flag is the buffer in force at the command's timestamp; given the
                // seed and the size check above, the deque is never empty here.
                switchBufferTimestamps.firstOrNull()?.second ?: isAlternative
              }

              if (isAlternativeCommand) {
                toAlternativeOutput.add(command)
              }
              else {
                toMainOutput.add(command)
              }
            }

            // Empty lists are not sent, so each consumer wakes only for real batches; within one
            // incoming batch the main part is sent before the alternative part.
            if (toMainOutput.isNotEmpty()) {
              mainOutput.send(toMainOutput)
            }
            if (toAlternativeOutput.isNotEmpty()) {
              alternativeOutput.send(toAlternativeOutput)
            }
          }
        }
      }
    }
  }
}
