/*
 * Pairs the query matcher with the ordered groups of one search emission.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.frontend.ui.gotoPanel.GotoMatcher

data class GotoRunResultV2(
  val matcher: GotoMatcher,
  val groups: List<GotoRunResultGroup>,
)
