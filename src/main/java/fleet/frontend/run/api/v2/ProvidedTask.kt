/*
 * Describes an offered task whose task, modifiers, title and dependencies are each a value or a
 * TaskError, plus an optional run context setup.
 */
package fleet.frontend.run.api.v2

import fleet.common.run.api.v2.TaskError
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskModifier
import fleet.util.Either

data class ProvidedTask(
	val task: Either<Task<*>, TaskError>,
	val modifiers: Map<TaskModifier<*>, Either<*, TaskError>>,
	val title: Either<String, TaskError>,
	val dependencies: Either<List<TaskDescriptor>, TaskError>,
	val contextBuilder: RunContextBuilder.() -> Unit = {},
	val isStandalone: Boolean = true,
) {
	// contextBuilder is left out of equality and hashing
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		// A lambda would compare by identity, so two otherwise equal tasks built separately would
		// differ if it were included.
		if (javaClass != other?.javaClass) return false

		other as ProvidedTask

		if (task != other.task) return false
		if (modifiers != other.modifiers) return false
		if (title != other.title) return false
		if (dependencies != other.dependencies) return false
		if (isStandalone != other.isStandalone) return false

		return true
	}

	// Uses the same five fields as equals, folded with multiplier 31, so equal tasks hash alike.
	override fun hashCode(): Int {
		var result = task.hashCode()
		result = 31 * result + modifiers.hashCode()
		result = 31 * result + title.hashCode()
		result = 31 * result + dependencies.hashCode()
		result = 31 * result + isStandalone.hashCode()
		return result
	}
}
