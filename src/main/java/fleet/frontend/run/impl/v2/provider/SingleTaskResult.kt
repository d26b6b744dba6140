/*
 * Holds the outcome of resolving one task for each set of explicit modifiers, where each
 * combination ends as a launchable Succeed state, a list of unmet requirements, or an error. The
 * companion's builder fills every combination with one shared failure.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.TaskPresentation
import fleet.frontend.run.api.v2.RunRequirement
import fleet.frontend.run.api.v2.Task
import fleet.protocol.run.v2.TaskModifierKind
import fleet.util.Either
import fleet.util.openmap.SerializableOpenMap
import kotlinx.collections.immutable.PersistentMap

data class SingleTaskResult(
  val id: TaskIdentifier,
  val presentation: TaskPresentation,
  val implicitModifiers: Set<TaskModifierKind>,
  val states: PersistentMap<Set<TaskModifierKind>, State>,
) {
  /**
   * Each modifier combination in states resolves to exactly one of these three outcomes.
   */
  sealed interface State {
    data class Succeed(
      val context: SerializableOpenMap<RunContextDomain>,
      val params: TaskLauncherParams<*>,
      val isStandalone: Boolean,
    ) : State

    data class ReqsNotSatisfied(val reqs: List<RunRequirement<*>>) : State
    data class Error(val reason: TaskError) : State
  }

  companion object {
    /**
     * The lambda ignores each combination's Either value, so even combinations that produced a
     * task are reported as Error with the given reason.
     */
    fun error(
      taskId: TaskIdentifier,
      presentation: TaskPresentation,
      implicitModifiers: Set<TaskModifierKind>,
      explicitModifierCombinations: Map<Set<TaskModifierKind>, Either<out Task<*>, TaskError>>,
      reason: TaskError,
    ): SingleTaskResult =
      SingleTaskResult(taskId, presentation, implicitModifiers,
                       explicitModifierCombinations.mapValuesPersistent { State.Error(reason) })
  }
}
