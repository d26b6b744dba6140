package fleet.frontend.run.impl.v2.provider

import fleet.kernel.rete.Match

/**
 * Unwraps the value carried by a match.
 */
internal class MaintainCollectorsMatchSelector : suspend (Match<SingleTaskResult>) -> SingleTaskResult {
  /**
   * Only the carried result continues downstream; the match itself is dropped.
   */
  override suspend fun invoke(match: Match<SingleTaskResult>): SingleTaskResult = match.value
}
