/*
 * Holds a titled list of entries, where an entry only needs a title.
 */
package fleet.frontend.run.api.v2

/**
 * Titled group of entries
 */
data class ExpandedGroup<T : ExpandedGroup.Entry>(
	val title: String,
	val entries: List<T>,
) {
	interface Entry {
		val title: String
	}

	data class Simple(override val title: String) : Entry
}
