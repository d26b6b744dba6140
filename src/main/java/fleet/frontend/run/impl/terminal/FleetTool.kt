/*
 * Supplies the terminal tool whose shell task and output view are used for plain terminals. It
 * builds the launch parameters for a shell task titled "Terminal" from a working directory and
 * profile. It renders that task's pty output through the shared output view, reusing the supplied
 * subscriber and subscription.
 */
package fleet.frontend.run.impl.terminal

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fleet.api.FileAddress
import fleet.common.plugins.currentShipVersion
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.common.run.api.v2.CommandLineParams
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.frontend.run.api.pty.PtyOutputSubscription
import fleet.frontend.run.api.pty.internal.ptyExtensibleFloatingToolbar
import fleet.frontend.run.impl.pty.view.ptyOutputView
import fleet.navigation.common.api.Profile
import fleet.navigation.common.api.terminalPtyFlavour
import noria.NoriaContext

object FleetTool : TerminalTool {
    override val outputKind = terminalPtyFlavour

    override val terminalProgram: String =
        "Jetbrains.Fleet"

    /**
     * A getter rather than a stored value, so each read calls currentShipVersion() again instead
     * of fixing the version once when the object is created.
     */
    override val terminalVersion: String
        get() = currentShipVersion().version

    override suspend fun createTerminalTask(
        workingDirectory: FileAddress,
        profile: Profile
    ): TaskLauncherParams<CommandLineParams> {
        // The shell task parameters are built first and then passed through
        // withRegularRCFileIfPossible, and its result is what gets returned.
        return (
            createShellTerminalRunTask(
                title = "Terminal",
                workingDirectory = workingDirectory,
                profile = profile
            )
        ).withRegularRCFileIfPossible()
    }

    @Composable
    override fun NoriaContext.terminalView(
        runNode: PtyOutputSubscriberEntity,
        subscription: PtyOutputSubscription,
    ) {
        // fillMaxHeight lets the output take all the vertical space its parent allows.
        ptyOutputView(
            subscriberEntity = runNode,
            ptyOutputSubscription = subscription,
            modifier = Modifier.fillMaxHeight(),
            ptyExtensibleFloatingToolbar = ptyExtensibleFloatingToolbar
        )
    }
}
