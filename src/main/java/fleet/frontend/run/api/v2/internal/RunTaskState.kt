package fleet.frontend.run.api.v2.internal

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.TaskPresentation
import fleet.frontend.run.api.v2.RunRequirement
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskModifierKind
import fleet.util.openmap.SerializableOpenMap

/**
 * The state of one task under one set of explicit modifiers: ready to launch ([Succeed]) or why
 * it can't be launched.
 */
sealed class RunTaskState {
  abstract val info: RunTaskInfo
  abstract val explicitModifiers: Set<TaskModifierKind>

  val id: TaskIdentifier get() = info.id

  val presentation: TaskPresentation get() = info.presentation

  val implicitModifiers: Set<TaskModifierKind> get() = info.implicitModifiers

  /**
   * Launchable with [params] in [context]; [dependencies] (of the same provider) are launched
   * before it. A task that is not [isStandalone] is only run as a dependency.
   */
  data class Succeed(
    override val info: RunTaskInfo,
    override val explicitModifiers: Set<TaskModifierKind>,
    val context: SerializableOpenMap<RunContextDomain>,
    val params: TaskLauncherParams<*>,
    val dependencies: List<TaskDescriptor>,
    val isStandalone: Boolean,
  ) : RunTaskState()

  data class Error(
    override val info: RunTaskInfo,
    override val explicitModifiers: Set<TaskModifierKind>,
    val reason: TaskError,
  ) : RunTaskState()

  /** Some of [reqs] have no value in the run context. */
  data class ReqsNotSatisfied(
    override val info: RunTaskInfo,
    override val explicitModifiers: Set<TaskModifierKind>,
    val reqs: List<RunRequirement<*>>,
  ) : RunTaskState()

  /** The dependency [depId] can't be launched. */
  data class DependencyFailed(
    override val info: RunTaskInfo,
    override val explicitModifiers: Set<TaskModifierKind>,
    val depId: TaskDescriptor,
  ) : RunTaskState()
}
