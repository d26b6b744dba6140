/*
 * Sealed provider type whose Impl holds the lambda that turns an entry and project root into a
 * task subscription resource.
 */
package fleet.frontend.run.api.v2

import fleet.common.fs.SharedProjectRootEntity
import fleet.util.async.Resource

sealed class ProjectRunAnythingProvider {
	internal class Impl<T : ExpandedGroup.Entry>(
		val provider: (NoReceiverContext, T, SharedProjectRootEntity) -> Resource<TasksSubscription>,
	) : ProjectRunAnythingProvider()
}
