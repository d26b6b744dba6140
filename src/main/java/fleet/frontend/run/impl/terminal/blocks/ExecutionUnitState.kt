package fleet.frontend.run.impl.terminal.blocks

import kotlinx.serialization.Serializable

/**
 * A command the shell ran, as shell integration reports it: its command line, and its exit code
 * once it has finished (null while it runs).
 */
@Serializable
data class ExecutionUnitState(val command: String, val exitCode: Int? = null) {
  val isComplete: Boolean get() = exitCode != null
}
