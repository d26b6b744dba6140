package fleet.frontend.run.impl

import fleet.common.run.impl.RunModelEntityTypeProvider
import fleet.frontend.actions.actions
import fleet.frontend.editor.components.runGutterWidgetRenderer
import fleet.frontend.run.api.RunnerEntityTypeProvider
import fleet.frontend.run.api.RunnerEntryPointLayout
import fleet.frontend.run.api.RunnerEntryPointRegistrar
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
import fleet.frontend.run.impl.terminal.TerminalSettingsRegistration
import fleet.frontend.run.impl.terminal.TerminalTabEntityEntityTypeProvider
import fleet.frontend.run.impl.terminal.TerminalToolEntity
import fleet.frontend.run.impl.terminal.blocks.TerminalExecutionUnitsEntityTypeProvider
import fleet.frontend.run.impl.terminal.initializeTerminalForNewWorkspace
import fleet.frontend.run.impl.terminal.profile.ProfileEntity
import fleet.frontend.run.impl.terminal.ptyWorkers
import fleet.frontend.run.impl.terminal.startTerminalWorkers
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
import fleet.frontend.ui.gotoPanel.gotoProviderFactory
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import noria.model.Action
import noria.model.ActionId
import noria.model.ActionPresentation
import noria.model.buildAction
import fleet.frontend.run.api.v2.internal.PtyOutputViewFlavorEntityTypeProvider

/**
 * The run plug-in's start: the host calls [load] once, and it registers everything the plug-in
 * contributes: entity types, workers, actions, settings, views and providers.
 */
object RunPlugin : Plugin<Unit> {
  override fun ContributionScope.load(pluginScope: PluginScope) {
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
    listOf(ProfileEntity, PtyMarkupFactoryEntity, PtyMenuActionEntity, RunTerminalPreprocessorEntity, TerminalToolEntity)
      .forEach(::register)

    // v1 task types and run.json
    runTasks(RunnerEntryPointRegistrar)
    worker("run tabs") { RunnerEntryPointLayout() }
    builtInMacros()
    setupSchema()
    startRunConfigSchemaWorkers()
    frontendRunExtensions()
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
    terminalView()
    startTerminalWorkers()
    initializeTerminalForNewWorkspace()
    sshAgentPreprocessor()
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
    buildOutputView()
    createShowDetailsAction(pluginScope)
    runCloseInterceptors()
  }
}
