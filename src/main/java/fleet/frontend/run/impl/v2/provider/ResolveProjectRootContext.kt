/*
 * Checks a resolved run context against project roots and turns it into an error result when the
 * nearest root is inactive. The mapper wraps ResolveProjectRootContext. That class takes the roots
 * from an explicit project root in the context, or else by walking the task root address and its
 * parents. It returns either the context unchanged as a value or a SingleTaskResult error.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.api.FileAddress
import fleet.api.selfAndParents
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.isActive
import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskPresentation
import fleet.frontend.run.api.v2.RunContextKey
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.Task
import fleet.protocol.run.v2.TaskModifierKind
import fleet.util.Either
import kotlin.sequences.firstOrNull
import kotlin.sequences.flatMap
import kotlin.sequences.sequenceOf
import kotlin.Lazy

// Yields an error when the closest project root of the task is not an active one.
private class ResolveProjectRootContext(
  private val taskId: TaskIdentifier,
  private val presentation: TaskPresentation,
  private val implicitModifiers: Set<TaskModifierKind>,
  private val explicitModifierCombinations: Lazy<Map<Set<TaskModifierKind>, Either<Task<*>, TaskError>>>,
) : (Map<RunContextKey<*>, Any?>) -> Either<Map<RunContextKey<*>, Any?>, Any> {
  override fun invoke(context: Map<RunContextKey<*>, Any?>): Either<Map<RunContextKey<*>, Any?>, Any> {
    // An explicit projectRoot entry wins. Otherwise roots come from the task root and each of its
    // parents, in selfAndParents order, with every root entity found at each address. With neither
    // key the sequence is null and the context passes through.
    val projectRoots = (context[RunContextKeys.projectRoot] as SharedProjectRootEntity?)
                         ?.let { sequenceOf(it) }
                       ?: (context[RunContextKeys.taskRoot] as FileAddress?)
                         ?.selfAndParents
                         ?.flatMap(ProjectRootsOf)

    // The sequence is walked twice: once for the first root of any kind and once for the first
    // active one.
    val closestRoot = projectRoots?.firstOrNull()
    val closestActiveProjectRoot = projectRoots?.firstOrNull { it.isActive }

    // Gives an error only when a root exists and the first active root is missing or at a
    // different address. For example, an inactive root at /a/b under an active /a gives an error
    // naming /a/b, while an active /a/b passes.
    return if (closestRoot != null && closestRoot.fileAddress != closestActiveProjectRoot?.fileAddress)
      // The lazy modifier combinations are computed only on this error path.
      Either.error(SingleTaskResult.error(taskId, presentation, implicitModifiers, explicitModifierCombinations.value, TaskError.InactiveProjectRoot(closestRoot.id)))
    else
      Either.value(context)
  }
}

/** The context, or the task's error result when its closest project root is inactive. */
internal class MaintainCollectorsTaskMapper(
  taskId: TaskIdentifier,
  presentation: TaskPresentation,
  implicitModifiers: Set<TaskModifierKind>,
  explicitModifierCombinations: Lazy<Map<Set<TaskModifierKind>, Either<Task<*>, TaskError>>>,
) : (Map<RunContextKey<*>, Any>) -> Either<Map<RunContextKey<*>, Any>, SingleTaskResult> {
  private val resolve = ResolveProjectRootContext(taskId, presentation, implicitModifiers, explicitModifierCombinations)

  /**
   * The cast narrows the value side from Any? to Any and the error side from Any to
   * SingleTaskResult. It holds because the resolver returns the given context on success and a
   * SingleTaskResult on error.
   */
  @Suppress("UNCHECKED_CAST")
  override fun invoke(context: Map<RunContextKey<*>, Any>): Either<Map<RunContextKey<*>, Any>, SingleTaskResult> =
    resolve(context) as Either<Map<RunContextKey<*>, Any>, SingleTaskResult>
}
