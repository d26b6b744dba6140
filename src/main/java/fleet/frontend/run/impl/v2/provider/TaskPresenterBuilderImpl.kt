/*
 * Mutable builder that task providers fill with an icon, title and subtitle. Reading
 * taskPresentation snapshots the current values, turning the icon key into an id by its name.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.api.codeinsight.ProtocolIcon
import fleet.common.run.api.v2.TaskPresentation
import fleet.compose.theme.ThemeKey
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.v2.TaskPresenterBuilder
import fleet.util.Either

internal class TaskPresenterBuilderImpl internal constructor(name: Either<String, *>) : TaskPresenterBuilder {
  override var icon: ThemeKey<String> = IconKeys.terminal
  /**
   * Uses the name's value when there is one, otherwise a fixed placeholder title.
   */
  override var title: String = name.valueOrNull ?: "<unnamed task>"
  override var subtitle: String? = null

  val taskPresentation: TaskPresentation
    get() = TaskPresentation(title = title, subtitle = subtitle, icon = ProtocolIcon.Id(icon.name))
}
