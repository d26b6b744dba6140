/*
 * Records the outcome of evaluating one combination of task modifiers into a shared state flow.
 * evaluatedStateCollector builds the updater once and returns a suspending callback. Each value
 * passed to that callback replaces the combination's entry in the result's states map, so a later
 * result overwrites an earlier one for the same combination.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.frontend.run.api.v2.RunContextKey
import fleet.protocol.run.v2.TaskModifierKind
import fleet.util.Either
import fleet.util.openmap.SerializableKey
import fleet.util.openmap.SerializableOpenMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

private class EvaluatedTaskStateUpdater(
  private val state: MutableStateFlow<SingleTaskResult>,
  private val combination: Set<TaskModifierKind>,
  private val isStandalone: Boolean,
  private val evaluatedContext: Map<RunContextKey<*>, Any>
) {
  @Suppress("UNCHECKED_CAST")
  suspend fun update(either: Either<TaskLauncherParams<Any?>, TaskError>) {
    // update retries this lambda if another writer changed the state in the meantime, so it must
    // only compute the new value.
    state.update { prev ->
      prev.copy(
        states =
          prev.states
            .put(
              combination,
              when {
                // An error replaces any earlier success for this combination, dropping its context
                // and params.
                either.isError ->
                  SingleTaskResult.State.Error(either.error)
                else -> {
                  // The context is copied into a serializable open map on each success through
                  // each key's inner serializable key.
                  val serializableContext =
                    run {
                      val mut = SerializableOpenMap.empty().mut()
                      evaluatedContext.forEach { (key, value) ->
                        mut.set(key.key as SerializableKey<Any, RunContextDomain>, value)
                      }
                      mut.build()
                    }
                  SingleTaskResult.State.Succeed(
                    context = serializableContext,
                    params = either.value,
                    isStandalone = isStandalone
                  )
                }
              }
            )
      )
    }
  }
}

/** Stores each params (or error) of the combination in [state]. */
@Suppress("UNCHECKED_CAST")
internal fun evaluatedStateCollector(
  state: MutableStateFlow<SingleTaskResult>,
  combination: Set<TaskModifierKind>,
  isStandalone: Boolean,
  evaluatedContext: Map<RunContextKey<*>, Any>,
): suspend (Either<TaskLauncherParams<*>, TaskError>) -> Unit {
  val updater = EvaluatedTaskStateUpdater(state, combination, isStandalone, evaluatedContext)
  return { updater.update(it as Either<TaskLauncherParams<Any?>, TaskError>) }
}
