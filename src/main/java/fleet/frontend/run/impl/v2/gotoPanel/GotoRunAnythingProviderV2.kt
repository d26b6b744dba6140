/*
 * Supplies run-anything search results for one command by reading its requirement values from the
 * action context, passing them to the expander to get groups of entries, and turning each entry
 * into a live list of runnable tasks. Every stage uses transformLatest, so a new requirement
 * snapshot or a new expansion cancels the work built on the previous one. Per-entry task lists are
 * combined into a group, and groups into one result that carries the query matcher.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.frontend.run.api.v2.ExpandedGroup
import fleet.frontend.run.api.v2.RunAnythingLookupScope
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.tasksFlow
import fleet.frontend.run.api.v2.internal.withTaskProviderSession
import fleet.frontend.run.impl.v2.key
import fleet.frontend.ui.gotoPanel.GotoMatcher
import fleet.frontend.ui.gotoPanel.GotoProviderSearchOption
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import noria.model.ActionContext
import noria.model.Requirement

@OptIn(ExperimentalCoroutinesApi::class)
internal class GotoRunAnythingProviderV2<T : ExpandedGroup.Entry>(
  val actionContext: ActionContext,
  val command: String,
  private val providerContext: TaskProviderContext<T>,
  val requirements: List<Requirement<*>>,
  val expander: (RunAnythingLookupScope, String, Int) -> Flow<List<ExpandedGroup<T>>>,
  pluginScope: PluginScope
) : AbstractGotoRunProvider(pluginScope) {

  override suspend fun search(
    queryText: String,
    options: MutableMap<GotoProviderSearchOption, Boolean>,
    limit: Int
  ): Flow<GotoRunResultV2> {

    // With command "build", the query "build foo" is kept as is while "foo" becomes "build foo"; a
    // query without any space yields an empty first word and is always prefixed.
    val pattern = if (queryText.substringBefore(' ', "") == command) {
      queryText
    } else {
      "$command $queryText"
    }

    // The matcher uses the raw query, not the prefixed pattern.
    val matcher = GotoMatcher(queryText)
    val allRequirementKeys = requirements.map { it.key }
    val valuesFlow =
      query {
        allRequirementKeys
          .associateWith { key -> actionContext[key] }
      }.asValuesFlow()

    val scopedFlow = valuesFlow.transformLatest { evaluatedContext ->
      val scope = object : RunAnythingLookupScope {
        // Values come from the evaluated snapshot through an unchecked cast, so the requirement's
        // type must match what the action context stored under its key.
        override val <T> Requirement<T>.value: T
          get() {
            @Suppress("UNCHECKED_CAST")
            return evaluatedContext[key] as T
          }

        override val __internalActionContext: ActionContext
          get() = error("not implemented in this scope")
      }
      emitAll(expander(scope, pattern, limit))
    }

    return scopedFlow.distinctUntilChanged().transformLatest { expandedGroups ->
      val commandFlows = expandedGroups.map { (providerGroup, entries) ->
        val entriesTasksFlows = entries.map { entry ->
          channelFlow {
            // Emitting an empty list first lets combine produce a result before every entry's
            // session has reported tasks, since combine waits for each source to emit once.
            send(emptyList())
            withTaskProviderSession(providerContext,
              entry,
            ) {
              tasksFlow(actionContext).collect { taskRefs ->
                // Drop only tasks that succeeded and are explicitly not standalone
                val standaloneTasks = taskRefs.tasks.values.filter {
                  (it.noExplicitModifiersValue as? RunTaskState.Succeed)?.isStandalone != false
                }.sortedBy { it.taskIdentifier.descriptor.id }
                // Each task is shown under its entry's title rather than its own.
                send(standaloneTasks.map {
                  GotoRunListItem.Task(
                    state = it,
                    statesRef = taskRefs,
                    pluginScope = pluginScope,
                    presentation = it.presentation.copy(entry.title)
                  )
                })
              }
            }
          }
        }

        combine(entriesTasksFlows) { tasks: Array<List<GotoRunListItem.Task>> ->
          GotoRunResultGroup(
            items = tasks.toList().flatten(),
            name = providerGroup,
            collapseLimit = if (expandedGroups.size > 1) 5 else 10,
          )
        }
      }

      emitAll(combine(commandFlows) {
        GotoRunResultV2(
          matcher = matcher,
          groups = it.toList()
        )
      })
    }
  }
}
