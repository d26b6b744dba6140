/*
 * Answers requirement lookups by reading the requirement's key from a fixed evaluated context map.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.frontend.run.api.v2.RunContextKey
import fleet.frontend.run.api.v2.RunLookupScope
import fleet.frontend.run.api.v2.RunRequirement

class EvaluatedTaskFlowLookupScope internal constructor(private val evaluatedContext: Map<RunContextKey<*>, Any?>) : RunLookupScope {
  /**
   * The cast is unchecked, so a missing key or a mistyped value only fails where the value is
   * used.
   */
  @Suppress("UNCHECKED_CAST")
  override val <T> RunRequirement<T>.value: T
    get() = evaluatedContext[key] as T
}
