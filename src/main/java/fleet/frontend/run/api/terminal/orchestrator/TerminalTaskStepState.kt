/*
 * Lists the serializable states of a terminal task step, each tagged by its SerialName as the type
 * discriminator when encoded; only the active state carries data.
 */
package fleet.frontend.run.api.terminal.orchestrator

import fleet.frontend.run.impl.terminal.blocks.ExecutionUnitIndex
import fleet.frontend.run.impl.terminal.blocks.ExecutionUnitState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Possible steps states for Terminal Task
 * */
@Serializable
sealed interface TerminalTaskStepState {
  @Serializable
  @SerialName("not_started")
  data object NotStarted : TerminalTaskStepState

  @Serializable
  @SerialName("invalid")
  data object Invalid : TerminalTaskStepState


  @Serializable
  @SerialName("scheduled")
  data object Scheduled : TerminalTaskStepState

  /**
   * Active pairs an execution unit index with that unit's current state.
   */
  @Serializable
  @SerialName("active")
  data class Active(
    val state: ExecutionUnitState,
    val executionUnit: ExecutionUnitIndex,
  ) : TerminalTaskStepState

}
