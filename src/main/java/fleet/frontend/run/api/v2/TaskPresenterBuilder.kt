/*
 * DSL builder for a task's display: themed icon, title and optional subtitle.
 */
package fleet.frontend.run.api.v2

import fleet.compose.theme.ThemeKey

@RunDsl
interface TaskPresenterBuilder {
  var icon: ThemeKey<String>
  var title: String
  var subtitle: String?
}
