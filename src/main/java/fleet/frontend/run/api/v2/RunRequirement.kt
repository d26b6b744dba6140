/*
 * Pairs a context key with whether it must be present; Optional's value type is nullable.
 */
package fleet.frontend.run.api.v2

sealed class RunRequirement<T> {
  abstract val key: RunContextKey<*>

  data class Required<T>(override val key: RunContextKey<T>) : RunRequirement<T>()
  data class Optional<T>(override val key: RunContextKey<T>) : RunRequirement<T?>()
}
