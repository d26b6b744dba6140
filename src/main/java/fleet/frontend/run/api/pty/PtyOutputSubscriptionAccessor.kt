/*
 * Lets code that holds a subscriber entity reach the PTY outputs that subscriber has subscribed
 * to.
 */
package fleet.frontend.run.api.pty

import fleet.navigation.common.api.PtyOutput

interface PtyOutputSubscriptionAccessor {
  suspend fun <R> withSubscription(ptyOutput: PtyOutput, body: suspend (PtyOutputSubscription) -> R): R

  val activeSubscriptions: List<PtyOutput>
}
