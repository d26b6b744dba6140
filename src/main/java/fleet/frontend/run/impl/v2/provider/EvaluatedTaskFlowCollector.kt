/*
 * Resolves one modifier combination of a task into a params flow and writes each outcome into the
 * shared state under that combination. Three checks run in a fixed order: an errored task, then an
 * unknown modifier kind, then a required key missing from the evaluated context. Each of these
 * stores a matching state and returns. Otherwise the modifier factories are folded over the base
 * pair, and the resulting flow is collected into the state.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.impl.v2.InternalTaskError
import fleet.common.run.impl.v2.asError
import fleet.frontend.run.api.v2.RunContextKey
import fleet.frontend.run.api.v2.RunLookupScope
import fleet.frontend.run.api.v2.RunRequirement
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.TaskModifierLauncherParamsFactory
import fleet.protocol.run.v2.TaskModifierKind
import fleet.util.Either
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

// Evaluates [maybeTask] through the modifier factory chain and subscribes to its params flow.
@Suppress("UNCHECKED_CAST")
internal suspend fun CoroutineScope.collectEvaluatedTask(
  maybeTask: Either<Task<*>, TaskError>,
  state: MutableStateFlow<SingleTaskResult>,
  combination: Set<TaskModifierKind>,
  implicitModifiers: Set<TaskModifierKind>,
  modifierFactoriesWithReq: Map<TaskModifierKind, Pair<TaskModifierLauncherParamsFactory<*, *>, List<RunRequirement<*>>>>,
  basePair: Lazy<Pair<List<RunRequirement<*>>, (Task<Any?>) -> Flow<Either<TaskLauncherParams<*>, TaskError>>>>,
  lookupScope: RunLookupScope,
  evaluatedContext: Map<RunContextKey<*>, Any>,
  isStandalone: Boolean,
) {
  if (maybeTask.isError) {
    state.update { result -> result.copy(states = result.states.put(combination, SingleTaskResult.State.Error(maybeTask.error))) }
    return
  }
  val task = maybeTask.value as Task<Any?>
  // Implicit modifiers join every combination. Sorting by value fixes the fold order, so kinds
  // with values 3 and 1 are folded 1 then 3 whatever the set's iteration order.
  val sortedModifiers = (combination + implicitModifiers).sortedBy { it.value }
  val sortedFactoriesWithRequirements = sortedModifiers.map {
    modifierFactoriesWithReq[it] ?: run {
      state.update { result ->
        result.copy(
          states = result.states.put(
            combination,
            SingleTaskResult.State.Error(InternalTaskError.UnknownModifier(it).asError()),
          )
        )
      }
      // This is a non-local return from the whole function. The first unknown kind stops the
      // mapping, and no params are built for this combination.
      return
    }
  }

  //accumulate requirements and params
  val (requirements, builder) = sortedFactoriesWithRequirements.fold(basePair.value) { (prevReq, prevFac), (modFac, modReq) ->
    (modReq + prevReq) to combineFactory(prevFac, modFac to modReq, lookupScope)
  }
  //check for unsatisfied requirements
  val unsatisfiedRequirements = requirements.filter { req ->
    when (req) {
      is RunRequirement.Optional -> false
      is RunRequirement.Required -> req.key !in evaluatedContext
    }
  }
  // Optional requirements never block here. A Required one blocks only when its key is absent from
  // evaluatedContext, and each blocking requirement is stored in the state.
  if (unsatisfiedRequirements.isNotEmpty()) {
    state.update { result ->
      result.copy(states = result.states.put(combination, SingleTaskResult.State.ReqsNotSatisfied(unsatisfiedRequirements)))
    }
    return
  }
  // collectLatest cancels the previous collector block whenever the flow emits again, so only the
  // newest params reach the state.
  val flow = builder(task)
  //finally collect flow
  flow.collectLatest(evaluatedStateCollector(state, combination, isStandalone, evaluatedContext))
}
