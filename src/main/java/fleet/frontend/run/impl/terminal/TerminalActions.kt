package fleet.frontend.run.impl.terminal

import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.fileAttributesOrNull
import fleet.api.parent
import fleet.common.document.locationFileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.windowEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.showAlertDialog
import fleet.frontend.navigation.navigate
import fleet.frontend.run.impl.terminal.profile.ProfileEntity
import fleet.frontend.run.impl.terminal.profile.systemProfile
import fleet.kernel.plugins.PluginScope
import fleet.navigation.common.api.TerminalLocation
import fleet.navigation.common.api.terminalViewTypeId
import kotlinx.coroutines.launch
import noria.model.Action
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.ActionPresentation
import noria.model.DerivedDataKey
import noria.model.FocusDataKey
import noria.model.Propagate
import noria.ui.components.AlertDialogAction

/** The hosts a terminal can be opened on; the first is the one used when none is given. */
fun terminalHostCandidates(): List<Host> = Host.all().filter { it.provider.isShared }

fun canOpenTerminal(): Boolean = terminalHostCandidates().isNotEmpty()

/** The file a "Reveal in Terminal" opens the terminal at: the file of the focused editor. */
object TerminalFileAddress : DerivedDataKey<FileAddress>() {
  override fun getAllWeighted(map: Map<FocusDataKey<*, *>, List<ActionContext.Data<Any>>>): List<ActionContext.Data<FileAddress>> =
    FleetDataKeys.lastEditorEntity.getAllWeighted(map).mapNotNull { editor ->
      editor.value.document.locationFileAddress?.let { ActionContext.Data(it, editor.weight, editor.depth) }
    }
}

/** Opens a new terminal in [window], in [address] when it is a folder, else in the folder that holds it. */
suspend fun openTerminalAt(address: FileAddress, window: WindowEntity) {
  val isDirectory = Filesystem.lookup(address.hostId)?.fileAttributesOrNull(address.path)?.isDirectory() == true
  val directory = if (isDirectory) address else address.parent() ?: address
  navigate(terminalViewTypeId, TerminalLocation.New(directory), ShowOpts(window = window))
}

/**
 * Opens a new terminal in the window of [ctx], in the workspace folder (else the home folder of the
 * first host); with [chooseProfile], asks for the profile first. Runs in [pluginScope], so it
 * outlives the action.
 */
fun openTerminalAction(pluginScope: PluginScope, ctx: ActionContext, chooseProfile: Boolean) {
  val window = ctx.windowEntity
  pluginScope.launch {
    val directory = SharedWorkspaceRootEntity.all().firstOrNull()?.dirAddress
                    ?: terminalHostCandidates().firstOrNull()?.fs?.userHome
                    ?: return@launch
    val profile = if (chooseProfile) {
      val system = systemProfile(directory.hostId)
      val profiles = listOf(system) + entity(ProfileEntity.hostAttr, directory.hostId)?.userProfiles.orEmpty()
      val buttons = profiles.map { AlertDialogAction.Confirm(it.name) }
      val answer = showAlertDialog("New Terminal", "Choose a profile", window, (buttons + AlertDialogAction.Cancel()).toTypedArray())
      profiles.getOrNull(buttons.indexOf(answer.action)) ?: return@launch
    }
    else null
    navigate(terminalViewTypeId, TerminalLocation.New(directory, profile), ShowOpts(window = window))
  }
}

fun NewTerminalAction(pluginScope: PluginScope): Action =
  Action(ActionId("terminal/new"), ActionPresentation("New Terminal")) { ctx ->
    openTerminalAction(pluginScope, ctx, false)
    Propagate.STOP
  }

fun NewTerminalWithProfileAction(pluginScope: PluginScope): Action =
  Action(ActionId("terminal/new-with-profile"), ActionPresentation("New Terminal with Profile…")) { ctx ->
    openTerminalAction(pluginScope, ctx, true)
    Propagate.STOP
  }
