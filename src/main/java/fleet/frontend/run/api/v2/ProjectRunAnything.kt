/*
 * Registers a run-anything provider whose commands pair a provider entry with the project root it
 * came from. The builder lambda gets a DSL object that stores the title, icon, placeholder, root
 * filter and expander, and returns the provider made by `provides`. Expansion runs the stored
 * expander once per accepted root and merges the flows into per-project groups capped by one
 * shared limit. Serialization keeps only the entry and the root id, so the root is looked up again
 * on restore.
 */
package fleet.frontend.run.api.v2

import com.intellij.openapi.util.text.NaturalComparator
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.util.async.Resource
import fleet.util.serialization.DataSerializer
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.PairSerializer
import noria.model.ActionContext
import noria.model.DerivedDataKey
import noria.model.FocusDataKey
import noria.model.Requirement

@ContributionPoint
fun <T : ExpandedGroup.Entry> ContributionScope.projectRunAnythingProvider(
  command: String,
  serializer: KSerializer<T>,
  builder: ProjectRunAnythingProviderBuilder<T>.() -> ProjectRunAnythingProvider,
) = runAnythingProvider<ProjectCommand<T>>(command, object : DataSerializer<ProjectCommand<T>, Pair<T, ProjectRootId>>(PairSerializer(serializer, ProjectRootId.serializer())) {
  override fun toData(value: ProjectCommand<T>): Pair<T, ProjectRootId> = value.nested to value.projectRoot.id

  override fun fromData(data: Pair<T, ProjectRootId>): ProjectCommand<T> {
    // Throws if no shared project root with the stored id exists at restore time.
    return ProjectCommand(data.first, requireNotNull(entity(SharedProjectRootEntity.idAttr, data.second)))
  }
}) {
  // Set only when the builder calls `expands`; expanding before that throws because the property
  // is uninitialized.
  lateinit var myExpander: (RunAnythingLookupScope, String, SharedProjectRootEntity, Int) -> kotlinx.coroutines.flow.Flow<List<T>>
  // Until `appliesTo` is called, every project root is accepted.
  var appliesToMatcher: (SharedProjectRootEntity) -> Boolean = { true }
  // The cast fails unless the builder's result is the `Impl` returned by `provides`.
  val impl = builder(object : ProjectRunAnythingProviderBuilder<T> {
    override var title by this@runAnythingProvider::title
    override var icon by this@runAnythingProvider::icon
    override var placeholder by this@runAnythingProvider::placeholder

    override fun appliesTo(matcher: NoReceiverContext.(SharedProjectRootEntity) -> Boolean) {
      appliesToMatcher = { root -> matcher(NoReceiverContext, root) }
    }

    override fun provides(provider: NoReceiverContext.(T, SharedProjectRootEntity) -> Resource<TasksSubscription>): ProjectRunAnythingProvider {
      return ProjectRunAnythingProvider.Impl(provider)
    }

    override fun expands(expander: (RunAnythingLookupScope, String, SharedProjectRootEntity, Int) -> kotlinx.coroutines.flow.Flow<List<T>>) {
      myExpander = expander
    }

    override fun addRequirement(requirement: Requirement<*>) {
      this@runAnythingProvider.addRequirement(requirement)
    }
  }) as ProjectRunAnythingProvider.Impl<T>

  // only project roots accepted by the matcher count, so the provider is available
  // only when at least one of them is present
  val projectsReq = required(getAllProjectRootsDataKey(appliesToMatcher))

  expands { pattern, limit ->
    val scope = this
    val roots = scope.getValue(projectsReq)

    // Results of every root are tagged with that root, so that entries can be grouped per project
    // and each command remembers the project it was found in.
    val flowsPerRoot = roots
      .sortedWith(compareBy(FileAddress.comparator(NaturalComparator.INSTANCE)) { it.fileAddress })
      .map { root ->
        myExpander(scope, pattern, root, limit)
          .map { root to it }
      }
    // Each combined emission rebuilds the whole group list from the latest results of every root.
    combine(flowsPerRoot) { currentResults ->
      var remaining = limit
      val list = mutableListOf<ExpandedGroup<ProjectCommand<T>>>()
      for ((root, commands) in currentResults) {
        val name = root.fileAddress.name
        val group = commands.take(remaining).map { ProjectCommand(it, root) }
        list.add(ExpandedGroup(name, group))
        // The full result count is subtracted, not just the taken part. With limit 5, roots giving
        // 3 and then 4 entries produce groups of 3 and 2, remaining becomes -2, and the loop
        // stops. A root with no results still adds an empty group.
        remaining -= commands.size
        if (remaining <= 0) {
          break
        }
      }
      list
    }
  }

  // Hands the provider the stored inner entry together with the root it was found under.
  provides { entry ->
    impl.provider(NoReceiverContext, entry.nested, entry.projectRoot)
  }
}

private fun getAllProjectRootsDataKey(condition: (SharedProjectRootEntity) -> Boolean) = object : DerivedDataKey<Set<SharedProjectRootEntity>>() {
  override fun getAllWeighted(map: Map<FocusDataKey<*, *>, fleet.util.bifurcan.List<ActionContext.Data<Any>>>): List<ActionContext.Data<Set<SharedProjectRootEntity>>> {
    // An empty matching set produces no data at all, so the requirement is unmet and the provider
    // is not offered.
    return listOfNotNull(SharedProjectRootEntity.all().filter(condition).toSet().takeIf { it.isNotEmpty() }?.let { ActionContext.Data(it, 0, 0) })
  }

}
