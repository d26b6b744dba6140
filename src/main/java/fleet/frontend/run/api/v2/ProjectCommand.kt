/*
 * Pairs an entry with its project root and shows the entry's title.
 */
package fleet.frontend.run.api.v2

import fleet.common.fs.SharedProjectRootEntity

data class ProjectCommand<T : ExpandedGroup.Entry>(
	val nested: T,
	val projectRoot: SharedProjectRootEntity,
) : ExpandedGroup.Entry {
	override val title: String
		get() = nested.title
}
