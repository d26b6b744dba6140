/*
 * The DSL receiver for runAnythingProvider: set title, icon and placeholder, call expands to
 * supply grouped lookup results, and return the result of provides.
 */
package fleet.frontend.run.api.v2

import fleet.compose.theme.ThemeKey
import fleet.util.async.Resource
import kotlinx.coroutines.flow.Flow
import noria.model.RequirementsBuilder

@RunDsl
interface RunAnythingProviderBuilder<T : ExpandedGroup.Entry> : RequirementsBuilder {
  var title: String

  var icon: ThemeKey<String>

  var placeholder: String

  fun expands(expander: RunAnythingLookupScope.(query: String, limit: Int) -> Flow<List<ExpandedGroup<T>>>)

  fun provides(provider: NoReceiverContext.(T) -> Resource<TasksSubscription>): RunAnythingProvider
}
