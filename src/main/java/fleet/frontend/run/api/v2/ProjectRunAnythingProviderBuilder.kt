package fleet.frontend.run.api.v2

import fleet.common.fs.SharedProjectRootEntity
import fleet.compose.theme.ThemeKey
import fleet.util.async.Resource
import kotlinx.coroutines.flow.Flow
import noria.model.RequirementsBuilder

/**
 * The T that expands emits is the same T that provides receives, so entries need no cast. Calling
 * provides produces the finished provider value.
 */
@RunDsl
interface ProjectRunAnythingProviderBuilder<T : ExpandedGroup.Entry> : RequirementsBuilder {
	var title: String
	var icon: ThemeKey<String>
	var placeholder: String

	/**
	 * @param matcher: Arguments: ([NoReceiverContext], [SharedProjectRootEntity] in which we matched, return `true` if it is applies to us
	 */
	fun appliesTo(matcher: (NoReceiverContext, SharedProjectRootEntity) -> Boolean)

	/**
	 * @param expander: Arguments: ([RunAnythingLookupScope] Scope for building CommandRequirement::class, pattern user wrote, project root, limit of items to expand)
	 */
	fun expands(
		expander: (
			RunAnythingLookupScope,
			String,
			SharedProjectRootEntity,
			Int,
		) -> Flow<List<T>>,
	)


	/**
	 * @param provider: Arguments: ([NoReceiverContext], task, project root in which task was created)
	 */
	fun provides(
		provider: (
			NoReceiverContext,
			T,
			SharedProjectRootEntity,
		) -> Resource<TasksSubscription>,
	): ProjectRunAnythingProvider
}
