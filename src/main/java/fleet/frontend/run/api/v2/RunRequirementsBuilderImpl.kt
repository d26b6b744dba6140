/*
 * Collects requirements in registration order and merges repeated onActivate registrations into
 * one chained action; subclasses supply the rest of the builder.
 */
package fleet.frontend.run.api.v2

abstract class RunRequirementsBuilderImpl : RunRequirementsBuilder {
  private val mutableRequirements: MutableList<RunRequirement<*>> = mutableListOf()
  /**
   * Returns the backing list typed as read-only, so later additions show through it.
   */
  val requirements: List<RunRequirement<*>> get() = mutableRequirements

  var onActivate: (suspend TaskTypeScope.() -> Unit)? = null

  override fun addRequirement(requirement: RunRequirement<*>) {
    mutableRequirements.add(requirement)
  }

  override fun onActivate(f: suspend (TaskTypeScope).() -> Unit) {
    val old = onActivate
    if (old != null) {
      // chain: the previously registered action runs first, then the new one
      onActivate = { old(); f() }
    }
    else {
      onActivate = f
    }
  }
}
