package fleet.frontend.run.api.terminal.orchestrator

import fleet.frontend.run.impl.terminal.blocks.CapturedExecutionUnit

/**
 * A single step of a [TerminalTask].
 */
sealed interface TerminalTaskStep: TerminalTaskKeysStore {

  /**
   * Captures the execution unit of this step.
   */
  suspend fun captureExecutionUnit(): CapturedExecutionUnit?

  val state: TerminalTaskStepState
}
