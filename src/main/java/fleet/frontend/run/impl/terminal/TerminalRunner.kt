/*
 * Finds or creates the shared state entity that ties a pty output to its terminal launch, and
 * starts a terminal task in the background only when that entity is new. The launch path waits for
 * plugins and for the working directory's host, then builds the task's launcher params. It adds
 * terminal environment variables and a cursor shape taken from the settings, then passes the
 * params through the registered preprocessors. Finally it sends a one-task sequential launch to
 * the launcher API under the entity's launch id and active task id.
 */
package fleet.frontend.run.impl.terminal

import fleet.api.FileAddress
import fleet.api.exec.CursorShape
import fleet.common.run.api.v2.CommandLineParams
import fleet.common.run.api.v2.LaunchUID
import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.TaskPresentation
import fleet.common.run.api.v2.cliTaskLauncherModifier
import fleet.common.run.api.v2.internal.LauncherApi
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.run.impl.terminal.TerminalLauncherParams
import fleet.common.run.impl.terminal.terminalLauncherModifier
import fleet.common.topology.Host
import fleet.common.topology.each
import fleet.frontend.editor.EditorRenderingSettingsKeys
import fleet.frontend.run.api.terminal.RunTerminalPreprocessorEntity
import fleet.frontend.run.api.terminal.TerminalPreprocessorScope
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.impl.terminal.TerminalRunner.logger
import fleet.frontend.run.impl.v2.LaunchContext
import fleet.frontend.run.impl.v2.LaunchStrategy
import fleet.frontend.run.impl.v2.TaskLaunchDescription
import fleet.frontend.run.impl.v2.toSerializable
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.user.currentUser
import fleet.kernel.change
import fleet.kernel.shared
import fleet.kernel.waitForNotNullWithTimeout
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.waitForPlugins
import fleet.kernel.rete.first
import fleet.navigation.common.api.Profile
import fleet.navigation.common.api.PtyOutput
import fleet.navigation.common.api.TerminalLocation
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.common.api.terminalViewTypeId
import fleet.protocol.run.Hacks
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskProviderId
import fleet.reporting.shared.tracing.spannedScope
import fleet.rpc.client.durable
import fleet.util.UID
import fleet.util.async.catching
import fleet.util.logging.KLoggers
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.toPersistentList
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds
import noria.ui.components.editor.CaretRenderers

object TerminalRunner {
  val logger = KLoggers.logger(TerminalRunner::class)
}

/**
 * Combined with a per-pty descriptor, this provider id forms the active task id of each state
 * entity created below.
 */
val TerminalTaskProviderId = TaskProviderId("fleet.run/terminal-provider")
/**
 * The entity is returned at once, while the launch runs in pluginScope. Repeat calls for the same
 * pty reuse the stored entity and start no second launch. Launch failures are only logged and
 * never reach the caller.
 */
suspend fun TerminalTool.findStateEntityOrLaunchTerminal(
  pluginScope: PluginScope,
  ptyOutput: UID,
  workingDirectory: FileAddress,
  profile: Profile,
): PtyOutputStateEntity<*> {
  val (stateEntity, isNew) = findOnInitTerminalPtyStateEntity(ptyOutput)
  if (isNew) {
    pluginScope.launch {
      catching {
        launchTerminalInSpan(workingDirectory, profile, stateEntity)
      }.onFailure {
        logger.error(it) { "Cannot launch terminal task" }
      }
    }
  }
  return stateEntity
}

/**
 * Lookup and insert run in one change/shared block, so the flag is true only when this call
 * created the entity. The launch id is drawn up front and goes unused when an entity already
 * exists. The descriptor is "terminal-" followed by the pty's id.
 */
suspend fun findOnInitTerminalPtyStateEntity(ptyOutput: UID): Pair<PtyOutputStateEntity<*>, Boolean> {
  val launchId = LaunchUID(UID.random())
  return change {
    shared {
      PtyOutputStateEntity.byPtyOutput(PtyOutput(ptyOutput), null)?.let { it to false }
        ?: PtyOutputStateEntity(
          ptyOutput = PtyOutput(ptyOutput),
          launchId = launchId,
          activeTaskId = TaskIdentifier(
            providerId = TerminalTaskProviderId,
            descriptor = TaskDescriptor("terminal-${ptyOutput.id}"),
          ),
          viewLocation = ViewLocation(terminalViewTypeId, TerminalLocation.PtyRef(ptyOutput)),
          viewLocationSerializer = TerminalLocation.serializer(),
        ).let { it to true }
    }
  }
}

/**
 * Preprocessors run in ascending order, and a missing order counts as 0. For example, orders -1,
 * null and 5 run as -1, then null, then 5. Each one receives the params produced by the previous
 * one.
 */
suspend fun runPreprocessors(initialConfig: TaskLauncherParams<CommandLineParams>): TaskLauncherParams<CommandLineParams> {
  val all = RunTerminalPreprocessorEntity.all()

  logger.debug { "Preprocess run task $initialConfig with $all" }
  return RunTerminalPreprocessorEntity.all()
    .sortedBy { it.order ?: 0 }
    .fold(initialConfig) { configAcc, preprocessorEntity ->
      // a failing or timed out preprocessor leaves the previous params unchanged
      val next = catching {
        var currentLauncherCfg = configAcc.launcherParams
        // requireNotNull throws inside catching, so params without a cli modifier make every
        // preprocessor fall back to configAcc.
        var currentCliConfig = requireNotNull(configAcc.get(cliTaskLauncherModifier)) { "No cli" }
        // The getters read the local copies and the setters replace them through copy. Args and
        // environment are writable, while workingDir and program are read-only.
        val preprocessorScope = object : TerminalPreprocessorScope {
          override var args: PersistentList<String>
            get() = currentLauncherCfg.args.toPersistentList()
            set(value) {
              currentLauncherCfg = currentLauncherCfg.copy(args = value)
            }

          override val workingDir: FileAddress
            get() = currentCliConfig.workingDir
          override val program: String
            get() = currentLauncherCfg.program

          override var environment: PersistentMap<String, String>
            get() = currentCliConfig.environment.toPersistentMap()
            set(value) {
              currentCliConfig = currentCliConfig.copy(environment = value)
            }

          override fun toString(): String {
            return currentLauncherCfg.toString()
          }
        }
        // Each preprocessor gets at most one second. On timeout withTimeoutOrNull yields null,
        // which is handled below.
        withTimeoutOrNull(1.seconds) {
          with(preprocessorEntity.preprocessor) { preprocessorScope.preprocess() }
          // Params are rebuilt only after preprocess returns. Edits made by a preprocessor that
          // throws or times out are therefore dropped as a whole.
          configAcc.withLauncherParams(configAcc.launcherId, currentLauncherCfg).withLauncherModifier(cliTaskLauncherModifier, currentCliConfig)
        }
      }.getOrElse {
        logger.error(it, "Cannot preprocess terminal task")
        configAcc
      }
      next ?: run {
        logger.error { "$preprocessorEntity too slow" }
        configAcc
      }
    }
}

/**
 * Maps the editor caret style to a terminal cursor shape; Vertical and VerticalThin both become
 * BEAM.
 */
private fun CaretRenderers.toCursorShape() = when (this) {
  CaretRenderers.Underline -> CursorShape.UNDERLINE
  CaretRenderers.Block -> CursorShape.BLOCK
  CaretRenderers.Vertical -> CursorShape.BEAM
  CaretRenderers.Outline -> CursorShape.HOLLOW_BLOCK
  CaretRenderers.VerticalThin -> CursorShape.BEAM
}

/**
 * Steps run in order: wait for plugins, wait until the working directory's host can be looked up,
 * then build the task. If createTerminalTask yields null, the function logs and returns without
 * launching.
 */
private suspend fun TerminalTool.launchTerminal(workingDirectory: FileAddress, profile: Profile, stateEntity: PtyOutputStateEntity<*>) {
  logger.debug { "Starting terminal at $workingDirectory" }
  waitForPlugins()

  waitForNotNullWithTimeout {
    Host.lookup(workingDirectory.hostId)
  }
  logger.debug { "ExecService for terminal found" }

  val terminalTask = createTerminalTask(workingDirectory, profile)
    ?: return logger.error { "$this made no terminal task for $profile" }

  val taskConfig = terminalTask.launcherParams

  val cliTaskConfig = requireNotNull(terminalTask.get(cliTaskLauncherModifier)) { "No cli" }

  logger.debug { "Terminal tool created run task: ${taskConfig.toString()}" }

  // The TERM_PROGRAM entries go in first, so the task's own environment overrides them when it
  // defines the same keys.
  val environment = HashMap<String, String>().also {
    it["TERM_PROGRAM"] = terminalProgram
    it["TERM_PROGRAM_VERSION"] = terminalVersion
    it.putAll(cliTaskConfig.environment)
  }

  // When the terminal caret setting equals its default, the editor's caret setting is used
  // instead. Otherwise the stored name is parsed with valueOf, which throws for a name that
  // matches no CaretRenderers entry.
  val kind = queryFrontendSettings(terminalCaretShape)
  val caretRenderers =
    if (kind == terminalCaretShape.defaultValue) queryFrontendSettings(EditorRenderingSettingsKeys.caretShape)
    else CaretRenderers.valueOf(queryFrontendSettings(terminalCaretShape))

  val caretShape = caretRenderers.toCursorShape()

  // Environment and terminal params are attached before preprocessing, so preprocessors see the
  // TERM_PROGRAM variables.
  val runTask = terminalTask
    .withLauncherModifier(cliTaskLauncherModifier, cliTaskConfig.copy(environment = environment))
    .withLauncherModifier(terminalLauncherModifier, TerminalLauncherParams(caretShape, Hacks(false), profile))
  val preprocessedRunTask = runPreprocessors(runTask)

  logger.debug {
    "prepared the run task for the terminal (runTask: $preprocessedRunTask)"
  }

  // The API is taken from the first LauncherApi entity found.
  val launcherApi = each(LauncherApi).first().api

  val taskDescription = TaskLaunchDescription(
    stateEntity.activeTaskId,
    params = preprocessedRunTask,
    presentation = TaskPresentation(
      title = "Terminal"
    )
  )
  // The strategy runs exactly one task, with an empty second list.
  val strategy = LaunchStrategy.Sequentially(listOf(taskDescription), emptyList()).toSerializable()
  // The environment travels inside the task's cli modifier, which is why the context carries no
  // task modifiers or run contexts.
  val launchContext = LaunchContext<Unit>(
    selectedTaskId = stateEntity.activeTaskId,
    taskModifiers = emptyMap(),
    runTasksContext = emptyMap(),
    providerContext = TaskProviderContext.GENERAL,
    providerContextValue = Unit,
  ).toSerializable()

  // The entity's launch id ties this launch to the pty state entity created earlier, and the call
  // is wrapped in durable.
  durable {
    launcherApi.launchTasks(
      launchId = stateEntity.launchId,
      strategy = strategy,
      launchContext = launchContext,
      userId = currentUser().userId,
    )
  }
}

/**
 * Wraps the whole launch in a tracing span named "launch terminal".
 */
private suspend fun TerminalTool.launchTerminalInSpan(workingDirectory: FileAddress, profile: Profile, stateEntity: PtyOutputStateEntity<*>) {
  spannedScope("launch terminal") {
    launchTerminal(workingDirectory, profile, stateEntity)
  }
}
