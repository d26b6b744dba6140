/*
 * Defines a task that runs a command string in a terminal, tracked by id and subscriber scope.
 */
package fleet.frontend.run.api.terminal.orchestrator

import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.navigation.common.api.PtyOutput

/**
 * Sealed, so every implementation lives in this module and package.
 */
sealed interface TerminalTask: TerminalTaskKeysStore {
  val taskId: TerminalTaskId
  val scope: PtyOutputSubscriberEntity
  val ptyOutput: PtyOutput?
  val activeSteps: List<TerminalTaskStep>
  val command: String

  suspend fun scheduleExecution(ptyOutput: PtyOutput)
  fun interruptExecution()
}
