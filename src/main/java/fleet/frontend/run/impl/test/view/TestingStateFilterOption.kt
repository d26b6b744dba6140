/*
 * Filter option whose icon depends on the test count: zeroIcon, which defaults to icon, is used
 * for counts of zero or below.
 */
package fleet.frontend.run.impl.test.view

import fleet.compose.theme.ThemeKey

internal class TestingStateFilterOption(
  val hoverText: String,
  private val icon: ThemeKey<String>,
  private val zeroIcon: ThemeKey<String> = icon,
) {

  fun icon(testCount: Int): ThemeKey<String> {
    return if (testCount > 0) {
      icon
    }
    else {
      zeroIcon
    }
  }

}
