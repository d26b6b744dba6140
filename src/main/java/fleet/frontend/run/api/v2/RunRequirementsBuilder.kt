package fleet.frontend.run.api.v2

/**
 * Builds requirements for a task.
 */
@RunDsl
interface RunRequirementsBuilder {
  /**
   * Both required and optional go through this, so each requirement they return has already been
   * registered.
   */
  fun addRequirement(requirement: RunRequirement<*>)

  /**
   * Registers a requirement that a [RunContextKey] of type [T] is present in the run context.
   */
  fun <T> required(key: RunContextKey<T>): RunRequirement<T> = RunRequirement.Required(key).also { addRequirement(it) }

  /**
   * Registers a requirement for a [RunContextKey] of type [T] that _can_ be present in the run context, but it is not mandatory that it is present.
   */
  fun <T> optional(key: RunContextKey<T>): RunRequirement<T?> = RunRequirement.Optional(key).also { addRequirement(it) }

  /**
   * Registers an action that will be executed when the task is activated.
   */
  fun onActivate(f: suspend TaskTypeScope.() -> Unit)
}
