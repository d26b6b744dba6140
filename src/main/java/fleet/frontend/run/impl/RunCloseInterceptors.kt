/*
 * Registers the run-stopping interceptor at order 100 twice: once for closing a workspace and once
 * for quitting the application, each with its own confirm label and message suffix. It also
 * defines the queries for running runs of both kinds.
 */
package fleet.frontend.run.impl

import com.jetbrains.rhizomedb.all
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.isTerminal
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.impl.terminal.isTerminalTask
import fleet.frontend.ui.closeApplicationInterceptor
import fleet.frontend.ui.closeWorkspaceInterceptor
import fleet.kernel.plugins.ContributionScope

fun ContributionScope.runCloseInterceptors() {
    closeWorkspaceInterceptor(
        order = 100,
        interceptor = RunCloseInterceptor(contributorScope,
            confirmTitle = "Stop and Close Workspace",
            actionMessage = "and close workspace")
    )
    closeApplicationInterceptor(
        order = 100,
        interceptor = RunCloseInterceptor(contributorScope,
            confirmTitle = "Stop and Quit Fleet",
            actionMessage = "and quit Fleet")
    )
}

/**
 * A config counts as running only if its status is neither terminal nor NotStarted, so configs
 * that were never launched do not trigger the dialog.
 */
internal fun getRunningConfigsV1(): List<RunConfigEntity> =
    RunConfigEntity.nameAttr.all().map { it.first }.filter { config -> config.status().let { !it.isTerminal() && it != RunNodeStatus.NotStarted } }

/**
 * A launch counts only if it is not a terminal task and at least one of its steps has a status
 * that is not terminal.
 */
internal fun getRunningConfigsV2(): List<LaunchEntity> = LaunchEntity.all().filter {
    !it.isTerminalTask() && it.steps.any { !it.status.isTerminal() }
}
