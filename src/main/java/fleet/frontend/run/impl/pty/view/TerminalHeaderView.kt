package fleet.frontend.run.impl.pty.view

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.entity
import fleet.common.run.impl.terminal.TerminalMetaEntity
import fleet.frontend.icons.IconKeys
import fleet.frontend.navigation.ClosingPolicy
import fleet.frontend.navigation.ViewHeaderState
import fleet.frontend.run.impl.terminal.TerminalTabEntity
import fleet.frontend.run.api.statusIconKey
import fleet.frontend.ui.icons.statusIcon
import fleet.frontend.ui.tabs.tabHeader
import noria.NoriaContext
import noria.ui.components.tabs.tabNonJumpingLabelText

/** The folder the terminal's shell is in now, as the back end last reported it. */
val TerminalTabEntity.cwd: String?
  get() = entity(TerminalMetaEntity.ptyStateEntityAttr, ptyOutputEntity)?.cwd?.path?.toString()

/** The tab header of a terminal: its icon, marked failed when its shell failed, and the name of the shell's folder, else its tooltip text. */
@Composable
fun NoriaContext.terminalHeaderView(entity: TerminalTabEntity, state: ViewHeaderState, isPreview: Boolean, closingPolicy: ClosingPolicy) {
  val title = entity.cwd?.substringAfterLast('/')?.substringAfterLast('\\')?.ifEmpty { null } ?: entity.tooltipText
  tabHeader(state, icon = { statusIcon(IconKeys.terminal, statusIconKey("runStatusFailed").takeIf { entity.hasError }) }, closingPolicy = closingPolicy, isPreview = isPreview) { style, _ ->
    tabNonJumpingLabelText(text = title, color = style.text, italic = style.italic, bold = style.bold)
  }
}
