/*
 * Requirement builder for a task modifier that also accepts a default-value provider.
 */
package fleet.frontend.run.api.v2

interface TaskModifierBuilder<T : Any, M : Any> : RunRequirementsBuilder {
  fun defaultValue(provider: context(NoReceiverContext)() -> M)
}
