package fleet.frontend.run.impl

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.api.FileAddress
import fleet.compose.theme.ThemeKey
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.Trigger

/** Actions of the items of the Run panel. */
enum class RunGotoActionIds(rawId: String) {
  EditRunConfigCopy("run/goto/edit-run-config-copy"),
  EditRunConfig("run/goto/edit-run-config"),
  DeleteRunConfig("run/goto/delete-run-config");

  val id = ActionId(rawId)
}

/** Opens or closes the "⋯" menu of a Run panel item; [popupShown]: whether the menu is shown after it. */
enum class ContextMenuAction(rawId: String, val presentableName: String, val aliases: List<Trigger>, val popupShown: Boolean) {
  Open("run/goto/open-context-menu", "Show Context Actions", emptyList(), true),
  Close("run/goto/close-context-menu", "Close Context Actions", listOf(CommonTrigger.ClosePopup), false);

  val id = ActionId(rawId)
}

/** Usage events of the Run panel. */
object RunConfigReports {
  const val windowOpenedEvent = "run.configs.window.opened"
  const val configDeletedEvent = "run.configs.config.deleted"
}

val DefaultGotoRunItemHeightKey: ThemeKey<Dp> = ThemeKey("run.goto.item.height", 28.dp)

val GotoRunItemSeparatorHeightKey: ThemeKey<Dp> = ThemeKey("run.goto.separator.height", 9.dp)

/** Whether this is a `.fleet/run.json` file. */
val FileAddress.isRunConfig: Boolean
  get() = path.name == "run.json" && path.parent()?.name == ".fleet"
