/*
 * Gives a handle onto one task: each read looks up the matching TerminalTaskEntity or
 * TerminalTaskStepEntity again by scope and task id, with nothing cached. Writes run inside change
 * transactions and do nothing once the task entity is gone.
 */
package fleet.frontend.run.api.terminal.orchestrator

import com.jetbrains.rhizomedb.takeIfExists
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.kernel.change
import fleet.navigation.common.api.PtyOutput
import kotlinx.coroutines.channels.SendChannel

/**
 * Represents a _single execution_ of a task by a terminal executor.
 */
class TerminalTaskImpl internal constructor(override val taskId: TerminalTaskId,
                                           override val scope: PtyOutputSubscriberEntity,
                                           val interruptionChannel: SendChannel<Unit>,
                                           val orchestrator: TerminalOrchestrator,
                                           private val commandProvider: Lazy<String>) : TerminalTask {

  /**
   * The command string is built on first access through the Lazy and reused afterwards.
   */
  override val command: String get() = commandProvider.value

  override val ptyOutput: PtyOutput?
    get() = TerminalTaskEntity.find(scope, taskId)?.ptyOutput

  override val activeSteps: List<TerminalTaskStep>
    get() = scope.takeIfExists()?.let { TerminalTaskStepEntity.find(it, taskId) }.orEmpty().sortedBy {
      when (val state = it.state) {
        is TerminalTaskStepState.Active -> state.executionUnit.value
        else -> Int.MAX_VALUE
      }
    }.map {
      TerminalTaskStepImpl(it)
    }

  override suspend fun scheduleExecution(ptyOutput: PtyOutput) {
    change {
      val task = TerminalTaskEntity.find(scope, taskId) ?: return@change
      val ptyOutputId = task.ptyOutput
      if (ptyOutputId != null) {
        // Scheduling again with the same PtyOutput is allowed, but a different one fails this
        // check and aborts the change.
        check(ptyOutputId == ptyOutput) { "Task $taskId already started with another ptyOutput" }
      }
      task.ptyOutput = ptyOutput
    }
  }

  override fun interruptExecution() {
    interruptionChannel.trySend(Unit)
  }

  override fun <T> get(key: TerminalTaskKey<T>): T? {
    val task = TerminalTaskEntity.find(scope, taskId) ?: return null
    return task.meta.get(key.id) as T?
  }

  override suspend fun <T : Any> set(key: TerminalTaskKey<T>, value: T) {
    change {
      val task = TerminalTaskEntity.find(scope, taskId) ?: return@change
      task.meta = task.meta.put(key.id, value)
    }
  }
}
