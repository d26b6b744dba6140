/*
 * Wires the run plug-in into the host and builds the terminal actions it contributes.
 * RunPlugin.load registers entity types first, then v1 task types and run.json support, v2
 * running, gutter buttons, process output, the terminal, output views and close interceptors, in
 * that order. The three ActionBuilder functions below declare their required data keys while the
 * action is built and do their work in a launched coroutine, so a callback returns before the
 * terminal or settings open. showOrOpenTerminal likewise returns Propagate.STOP right away,
 * whatever the launched coroutine then finds. Whether a terminal can be opened is checked at
 * presentation: Reveal in Terminal is hidden and the Terminal action loses its presentation when
 * it cannot.
 */
package fleet.frontend.run.impl

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.common.run.impl.RunModelEntityTypeProvider
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.actions
import fleet.frontend.actions.windowEntity
import fleet.frontend.editor.components.runGutterWidgetRenderer
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.show
import fleet.frontend.layout.window
import fleet.frontend.localHostId
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.ViewTypeEntity
import fleet.frontend.run.api.CommandLineTaskRegistration
import fleet.frontend.run.api.RunTabsLayout
import fleet.frontend.run.api.RunnerEntityTypeProvider
import fleet.frontend.run.api.pty.PtyOutputSubscriptionEntityTypeProvider
import fleet.frontend.run.api.runTasks
import fleet.frontend.run.api.terminal.RunTerminalPreprocessorEntity
import fleet.frontend.run.api.view.runGutterRenderer
import fleet.frontend.run.api.terminal.orchestrator.TerminalTaskEntityTypeProvider
import fleet.frontend.run.api.v2.RunEntityTypeProvider
import fleet.frontend.run.api.v2.TaskProviderEntityTypeProvider
import fleet.frontend.run.api.v2.internal.ModiferRunnerEntityTypeProvider
import fleet.frontend.run.api.v2.internal.RunGutterCustomizerEntityTypeProvider
import fleet.frontend.run.impl.build.BuildOutputTabEntityEntityTypeProvider
import fleet.frontend.run.impl.build.buildOutputView
import fleet.frontend.run.impl.build.createShowDetailsAction
import fleet.frontend.run.impl.config.GotoNewRunConfigProvider
import fleet.frontend.run.impl.config.RunConfigFileParsingEntityTypeProvider
import fleet.frontend.run.impl.config.RunConfigSchemaEntityTypeProvider
import fleet.frontend.run.impl.config.frontendRunExtensions
import fleet.frontend.run.impl.config.setupSchema
import fleet.frontend.run.impl.config.startRunConfigSchemaWorkers
import fleet.frontend.run.impl.macro.builtInMacros
import fleet.frontend.run.impl.pty.PtyMarkupEntityTypeProvider
import fleet.frontend.run.impl.pty.PtyStateWorkerEntityTypeProvider
import fleet.frontend.run.impl.pty.commonPtyMarkupProducers
import fleet.frontend.run.impl.pty.view.PtyViewEntityTypeProvider
import fleet.frontend.run.impl.ssh.SshAgentForwardingWorkerEntityTypeProvider
import fleet.frontend.run.impl.ssh.sshAgentPreprocessor
import fleet.frontend.run.impl.terminal.NewTerminalAction
import fleet.frontend.run.impl.terminal.NewTerminalWithProfileAction
import fleet.frontend.run.impl.terminal.PtyMarkupFactoryEntity
import fleet.frontend.run.impl.terminal.PtyMenuActionEntity
import fleet.frontend.run.impl.terminal.TerminalContextEntityTypeProvider
import fleet.frontend.run.impl.terminal.TerminalFileAddress
import fleet.frontend.run.impl.terminal.TerminalSettingsRegistration
import fleet.frontend.run.impl.terminal.TerminalTabEntityEntityTypeProvider
import fleet.frontend.run.impl.terminal.TerminalToolEntity
import fleet.frontend.run.impl.terminal.blocks.TerminalExecutionUnitsEntityTypeProvider
import fleet.frontend.run.impl.terminal.canOpenTerminal
import fleet.frontend.run.impl.terminal.initializeTerminalForNewWorkspace
import fleet.frontend.run.impl.terminal.openTerminalAction
import fleet.frontend.run.impl.terminal.openTerminalAt
import fleet.frontend.run.impl.terminal.profile.ProfileEntity
import fleet.frontend.run.impl.terminal.profile.navigateToDefaultTerminalProfileSetting
import fleet.frontend.run.impl.terminal.profile.navigateToTerminalProfileSetting
import fleet.frontend.run.impl.terminal.ptyWorkers
import fleet.frontend.run.impl.terminal.startTerminalWorkers
import fleet.frontend.run.impl.terminal.terminalHostCandidates
import fleet.frontend.run.impl.terminal.view.TerminalDebugEntityTypeProvider
import fleet.frontend.run.impl.terminal.view.terminalView
import fleet.frontend.run.impl.test.view.TestContextActionsProviderEntityTypeProvider
import fleet.frontend.run.impl.v2.PluginEntityTypeProvider
import fleet.frontend.run.impl.v2.provider.RunActionWorkersEntityTypeProvider
import fleet.frontend.run.impl.v2.provider.RunTaskProviderWorkerEntityTypeProvider
import fleet.frontend.run.impl.v2.runV2
import fleet.frontend.run.impl.v2.view.PtyOutputViewEntityTypeProvider
import fleet.frontend.run.impl.view.runTabView
import fleet.frontend.settings.registerSettings
import fleet.frontend.ui.gotoPanel.GotoProviderFactory
import fleet.frontend.ui.gotoPanel.REVEAL_IN_INTERNAL_ACTION_TAG
import fleet.frontend.ui.gotoPanel.gotoProviderFactory
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.navigation.common.api.terminalViewTypeId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import noria.model.Action
import noria.model.ActionBuilder
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.ActionPresentation
import noria.model.Presenter
import noria.model.Propagate
import noria.model.buildAction
import fleet.frontend.run.api.v2.internal.PtyOutputViewFlavorEntityTypeProvider

/**
 * The run plug-in's start: the host calls [load] once, and it registers everything the plug-in
 * contributes: entity types, workers, actions, settings, views and providers.
 */
object RunPlugin : Plugin<Unit> {
  /**
   * pluginScope is handed only to the contributions that take it: runV2, the PTY markup producers,
   * the two new-terminal actions, showOrOpenTerminal, the run tab view and the show-details
   * action.
   */
  override fun ContributionScope.load(pluginScope: PluginScope) {
    // Each provider is passed to register in turn; a provider left out of this list never has its
    // entity types registered here.
    listOf(
      RunModelEntityTypeProvider, RunnerEntityTypeProvider, RunEntityTypeProvider, TaskProviderEntityTypeProvider,
      ModiferRunnerEntityTypeProvider, PtyOutputViewFlavorEntityTypeProvider, RunGutterCustomizerEntityTypeProvider,
      PtyOutputSubscriptionEntityTypeProvider, PtyMarkupEntityTypeProvider, PtyStateWorkerEntityTypeProvider,
      PtyViewEntityTypeProvider, TerminalTaskEntityTypeProvider, TerminalContextEntityTypeProvider,
      TerminalTabEntityEntityTypeProvider, TerminalDebugEntityTypeProvider, TerminalExecutionUnitsEntityTypeProvider,
      SshAgentForwardingWorkerEntityTypeProvider, RunConfigFileParsingEntityTypeProvider, RunConfigSchemaEntityTypeProvider,
      TestContextActionsProviderEntityTypeProvider, BuildOutputTabEntityEntityTypeProvider, PluginEntityTypeProvider,
      RunActionWorkersEntityTypeProvider, RunTaskProviderWorkerEntityTypeProvider, PtyOutputViewEntityTypeProvider,
    ).forEach(::register)
    // These five entity types are registered directly, without a provider object.
    listOf(ProfileEntity, PtyMarkupFactoryEntity, PtyMenuActionEntity, RunTerminalPreprocessorEntity, TerminalToolEntity)
      .forEach(::register)

    // v1 task types and run.json
    runTasks(CommandLineTaskRegistration)
    // A worker labelled "run tabs" whose body is RunTabsLayout.
    worker("run tabs") { RunTabsLayout() }
    builtInMacros()
    // The schema is set up before its workers are started on the next line.
    setupSchema()
    startRunConfigSchemaWorkers()
    frontendRunExtensions()
    // The id run/new-run-config is the key under which this goto provider factory is registered.
    gotoProviderFactory(GotoProviderFactory.ID("run/new-run-config"), GotoNewRunConfigProvider)

    // v2 tasks, launching, the Run & Debug panel and the Output view
    runV2(pluginScope)

    // the run buttons of the editor gutter
    runGutterWidgetRenderer(runGutterRenderer)

    // process output
    commonPtyMarkupProducers(pluginScope)
    ptyWorkers()

    // terminal
    registerSettings(TerminalSettingsRegistration)
    // The terminal view, workers and new-workspace setup are contributed right after the terminal
    // settings are registered.
    terminalView()
    startTerminalWorkers()
    initializeTerminalForNewWorkspace()
    sshAgentPreprocessor()
    // The first two actions are constructed with pluginScope, the next three come from the
    // ActionBuilder functions below, and the last is a plain Action so it can carry
    // openTerminalPresentation as presenter and showOrOpenTerminal as perform.
    actions(
      NewTerminalAction(pluginScope),
      NewTerminalWithProfileAction(pluginScope),
      buildAction(ActionId("terminal/reveal"), "Reveal in Terminal") { revealInTerminalAction() },
      buildAction(ActionId("terminal/default-profile"), "Default Terminal Profile") { defaultTerminalProfileAction() },
      buildAction(ActionId("terminal/edit-profiles"), "Edit Terminal Profiles") { editTerminalProfilesAction() },
      Action(ActionId("terminal/show"), ActionPresentation("Terminal"), presenter = openTerminalPresentation,
             perform = showOrOpenTerminal(pluginScope)),
    )

    // run tabs, test trees, build output
    runTabView(pluginScope)
    // The build output view and its show-details action come after the run tab view.
    buildOutputView()
    createShowDetailsAction(pluginScope)
    // Registered last; it adds one interceptor for workspace close and one for application quit.
    runCloseInterceptors()
  }
}

/**
 * Builds the Reveal in Terminal action, whose callback opens a terminal at the required
 * TerminalFileAddress in the required window.
 */
fun ActionBuilder.revealInTerminalAction(): Presenter {
    // Any of these names finds the same action.
    nameAliases("Reveal in Terminal", "Show in Terminal", "Select in Terminal")
    tags(REVEAL_IN_INTERNAL_ACTION_TAG)

    // Both requirements are declared here, outside dynamic and callback, while the action is
    // built.
    val terminalFileAddress = required(TerminalFileAddress)
    // FleetDataKeys.window is required by every ActionBuilder function in this file.
    val window = required(FleetDataKeys.window)

    // Hidden entirely when no terminal can be opened
    return dynamic {
        // The same canOpenTerminal check that openTerminalPresentation applies to the Terminal
        // action.
        if (!canOpenTerminal()) {
            setHidden(true)
        } else {
            // A callback is set only on the visible branch; the hidden one sets none.
            callback {
                // Launched so the callback returns at once; the address and window values are read
                // when the coroutine runs, not when the action is presented.
                coroutineScope.launch {
                    openTerminalAt(terminalFileAddress.value, window.value)
                }
            }
        }
    }
}

/**
 * Builds the Default Terminal Profile action; unlike the edit action it needs no host, only the
 * window.
 */
fun ActionBuilder.defaultTerminalProfileAction(): Presenter {
    val window = required(FleetDataKeys.window)
    return callback {
        // Runs in a launched coroutine so the callback returns without waiting for navigation.
        coroutineScope.launch {
            navigateToDefaultTerminalProfileSetting(window.value)
        }
    }
}

/**
 * Builds the Edit Terminal Profiles action, which opens one host's profile settings in the
 * required window.
 */
fun ActionBuilder.editTerminalProfilesAction(): Presenter {
    val window = required(FleetDataKeys.window)
    return callback {
        // Host candidates are looked up inside the coroutine, each time the action runs.
        coroutineScope.launch {
            // Falls back to the local host when no terminal host candidate is available
            val hostId = terminalHostCandidates().firstOrNull()?.hostId ?: localHostId
            // Only the first candidate is used, so candidate order decides which host's profile
            // settings open.
            navigateToTerminalProfileSetting(hostId, window.value)
        }
    }
}

// Drops the presentation when no terminal can be opened
val openTerminalPresentation: (ActionContext, ActionPresentation) -> ActionPresentation? = { _, defaultPresentation ->
    defaultPresentation.takeIf { canOpenTerminal() }
}

// Shows the terminal already present in this window, or opens a new one
fun showOrOpenTerminal(pluginScope: PluginScope): CoroutineScope.(ActionContext) -> Propagate = { ctx ->
    launch {
        // Only a terminal view whose window equals the context's window counts, and only the first
        // one found is shown; views in other windows are ignored, so a new terminal is opened
        // instead.
        val window = ctx.windowEntity
        // Reuses the first terminal view in this window; a missing view type counts as no
        // terminal.
        val existing = ViewTypeEntity.byId(terminalViewTypeId)?.let { ViewEntity.viewTypeAttr.entities(it) }?.firstOrNull { it.window() == window }
        // This window has no terminal view, so openTerminalAction opens one with the same context.
        if (existing == null)
            openTerminalAction(pluginScope, ctx, false)
        else
            change {
                // Rechecked inside change since either entity may be gone after the lookup; then
                // nothing is shown.
                if (existing.exists() && window.exists()) existing.show(ShowOpts(requestFocus = true, window = window))
            }
    }
    Propagate.STOP
}
