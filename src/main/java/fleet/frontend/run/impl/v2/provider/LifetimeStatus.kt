/*
 * Lifecycle states of a provider; terminal marks the two ending states.
 */
package fleet.frontend.run.impl.v2.provider

import kotlinx.serialization.Serializable

@Serializable
enum class LifetimeStatus(val terminal: Boolean) {
  NOT_STARTED(false),
  ACTIVE(false),
  FINISHED(true),
  FAILED(true)
}
