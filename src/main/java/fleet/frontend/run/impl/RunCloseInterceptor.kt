/*
 * Asks the user, before a workspace or application closes, whether to stop run configurations that
 * are still running. shouldOpenDialog collects running runs of both kinds into a context, but only
 * when the current user is the host. showDialog builds the title and message from that context and
 * returns the user's choice. onConfirmBeforeClose does not reuse the context: it queries the
 * running runs again and ends them all in one change.
 */
package fleet.frontend.run.impl

import fleet.common.run.api.isTerminal
import fleet.frontend.run.api.stop
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.showAlertDialog
import fleet.frontend.ui.DialogCloseInterceptor
import fleet.frontend.user.currentUserIsHost
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.shared
import noria.ui.components.AlertDialogAction
import noria.ui.components.AlertDialogResult

/**
 * Present a dialog asking the user whether they want to stop ongoing run configurations if there are any.
 */
internal class RunCloseInterceptor(
    pluginScope: PluginScope,
    private val confirmTitle: String,
    private val actionMessage: String,
) : DialogCloseInterceptor<RunCloseInterceptorsContext>(pluginScope) {
    override fun shouldOpenDialog(): ShouldOpenCheckResult<RunCloseInterceptorsContext> {
        // Guests never see the dialog and never get the empty context's runs stopped.
        return if(currentUserIsHost()) {
            val runningConfigurationsV1 = getRunningConfigsV1()
            val runningConfigurationsV2 = getRunningConfigsV2()
            val interceptorsContext = RunCloseInterceptorsContext(runningConfigurationsV1, runningConfigurationsV2)
            ShouldOpenCheckResult(
                shouldOpenDialog = interceptorsContext.isNotEmpty(),
                context = interceptorsContext,
            )
        } else {
            // No dialog if not running on host
            ShouldOpenCheckResult(
                shouldOpenDialog = false,
                context = RunCloseInterceptorsContext(emptyList(), emptyList())
            )
        }
    }

    override suspend fun onConfirmBeforeClose() {
        // Both kinds of runs are ended in one shared change. Old-style configs are stopped through
        // stop, while launches are deleted as entities.
        change {
            shared {
                getRunningConfigsV1().forEach { it.stop(this) }
                getRunningConfigsV2().forEach { delete(it) }
            }
        }
    }

    override suspend fun showDialog(context: RunCloseInterceptorsContext): AlertDialogResult {
        // The count covers both kinds of runs, so one old-style config plus two launches gives
        // "Stop 3 Running Configurations".
        val title = if (context.size > 1) "Stop ${context.size} Running Configurations" else "Stop Running Configuration"
        val message = if (context.size > 1) {
            "Do you want to stop the ${context.size} run configurations ${actionMessage}?"
        }
        else {
            // With exactly one run, the name comes from the config's presentation title. If there
            // is no config, it comes from the single launch's first step that is not terminal.
            // getRunningConfigsV2 only returns launches that have such a step.
            val runConfigName = context.v1Configs.firstOrNull()?.presentation()?.title ?: context.v2Configs.first().steps.first { !it.status.isTerminal() }.taskPresentation.title
            "Do you want to stop the run configuration `${runConfigName}` ${actionMessage}?"
        }

        return showAlertDialog(
            title = title,
            message = message,
            window = lastFocusedWindow(),
            actions = arrayOf(AlertDialogAction.Cancel(), AlertDialogAction.Confirm(confirmTitle))
        )
    }
}
