/*
 * Builds one map from task identifier to lifetime dependencies by merging the task dependencies of
 * every lifetime in a session. Each descriptor is keyed together with its lifetime's provider id.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.TaskIdentifier

internal class TaskDependenciesLambda(
  private val session: TaskProviderSessionEntity,
) : () -> Map<TaskIdentifier, LifetimeDependencies> {
  override fun invoke(): Map<TaskIdentifier, LifetimeDependencies> {
    // On a duplicate identifier the later lifetime wins, because map plus keeps the right-hand
    // value.
    return session.lifetimes
      .fold(emptyMap<TaskIdentifier, LifetimeDependencies>()) { result, lifetime ->
        result + lifetime.taskDependencies.mapKeys { (taskDescriptor, _) ->
          TaskIdentifier(
            providerId = lifetime.provider.provider.id,
            descriptor = taskDescriptor,
          )
        }
      }
  }
}
