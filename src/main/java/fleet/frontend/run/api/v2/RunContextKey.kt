package fleet.frontend.run.api.v2

import fleet.common.run.api.v2.RunContextDomain
import fleet.util.openmap.SerializableKey
import noria.model.ActionContext

/**
 * A key used in RunContext to instruct how to populate it from the UI.
 */
sealed interface RunContextKey<T> {
  /**
   * Static is a data class, so two Static keys are equal when their serializable keys are equal.
   */
  val key: SerializableKey<T, RunContextDomain>

  /**
   * A key used in RunContext to instruct how to populate RunConfig from the UI.
   */
  data class Static<T>(override val key: SerializableKey<T, RunContextDomain>) : RunContextKey<T>

  /**
   * A key used in RunConfig to get a value from the RunContext for the given key.
   */
  abstract class Derived<T> : RunContextKey<T> {
    // Computed from the view and action context; null means no value.
    abstract fun RunContextView.getValue(actionContext: ActionContext): T?
  }
}
