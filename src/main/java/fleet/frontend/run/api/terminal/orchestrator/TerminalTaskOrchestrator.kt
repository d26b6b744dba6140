package fleet.frontend.run.api.terminal.orchestrator

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.common.run.api.v2.internal.LauncherApi
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.run.impl.terminal.TerminalMetaEntity
import fleet.common.topology.Filesystem
import fleet.common.topology.each
import fleet.frontend.run.impl.terminal.TerminalTabEntity
import fleet.frontend.run.api.pty.withPtyOutputSubscription
import fleet.frontend.run.impl.pty.TmpAttacher
import fleet.frontend.run.impl.terminal.TerminalTool
import fleet.frontend.run.impl.terminal.blocks.ExecutionUnitIndex
import fleet.frontend.run.impl.terminal.blocks.captureExecutionUnit
import fleet.frontend.run.impl.terminal.blocks.captureExecutionUnits
import fleet.frontend.run.impl.terminal.findTerminalTabEntityOrLaunchTerminal
import fleet.frontend.run.impl.terminal.terminalContext
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.WorkerEntity
import fleet.kernel.plugins.worker
import fleet.kernel.queryAsFlow
import fleet.kernel.rete.first
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.queryMany
import fleet.kernel.waitForNotNull
import fleet.navigation.common.api.Profile
import fleet.navigation.common.api.PtyOutput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch

private const val SHUTDOWN_TIMEOUT_SECONDS = 5

/**
 * The terminals of this front end, and the tasks run in them: [createTask] makes a task, which runs
 * once it is scheduled on a pty output (see [terminalTaskOrchestratorWorker]).
 */
class TerminalTaskOrchestrator(private val pluginScope: PluginScope) : TerminalOrchestrator {
  override fun activeTerminals(): List<TerminalInfo> =
    TerminalTabEntity.all().mapNotNull { terminalInfo(it.ptyOutputEntity.ptyOutput) }

  /** Null until the back end reports the terminal's shell, folder and profile. */
  override fun terminalInfo(ptyOutput: PtyOutput): TerminalInfo? {
    val meta = PtyOutputStateEntity.byPtyOutput(ptyOutput, null)?.let { entity(TerminalMetaEntity.ptyStateEntityAttr, it) } ?: return null
    val workingDir = meta.cwd ?: return null
    val os = Filesystem.lookup(workingDir.hostId)?.os ?: return null
    return ShellInfoImpl(ptyOutput, meta.profile ?: return null, os, workingDir)
  }

  override suspend fun awaitTerminalInfo(ptyOutput: PtyOutput): TerminalInfo = waitForNotNull { terminalInfo(ptyOutput) }

  override suspend fun spawnTerminal(ptyOutput: PtyOutput, profile: Profile, workingDir: FileAddress): Deferred<TerminalInfo> {
    val terminal = TerminalTool.queryFromSettings().findTerminalTabEntityOrLaunchTerminal(ptyOutput.id, workingDir, profile, pluginScope)
    // its output is followed for as long as the terminal lives, so that its tasks run with no view open
    withPtyOutputSubscription(terminal, softWrapEnabled = true, attacher = TmpAttacher.v2(ptyOutput)) {}
    return pluginScope.async { awaitTerminalInfo(ptyOutput) }
  }

  override suspend fun shutdownShell(ptyOutput: PtyOutput) {
    val launchId = PtyOutputStateEntity.byPtyOutput(ptyOutput, null)?.launchId ?: return
    each(LauncherApi).first().api.abortAndCleanupLaunch(launchId, SHUTDOWN_TIMEOUT_SECONDS).await()
  }

  /** A new task of [scope] that runs [command]. */
  suspend fun createTask(scope: PtyOutputSubscriberEntity, command: String): TerminalTask {
    val interruption = Channel<Unit>(Channel.CONFLATED)
    val task = TerminalTaskImpl(TerminalTaskId.random(), scope, interruption, this, lazyOf(command))
    change {
      new(TerminalTaskEntity) {
        it[TerminalTaskEntity.IdAttr] = task.taskId
        it[TerminalTaskEntity.SubscriberAttr] = scope
        it[TerminalTaskEntity.TaskAttr] = task
        it[TerminalTaskEntity.OrchestratorAttr] = this@TerminalTaskOrchestrator
        it[TerminalTaskEntity.InterruptionAttr] = interruption
      }
    }
    return task
  }
}

/** The execution unit the step follows, once it is active. */
internal fun TerminalTaskStep.getExecutionUnit(): ExecutionUnitIndex? = (state as? TerminalTaskStepState.Active)?.executionUnit

/** Runs each task scheduled on a pty output: types its command into that terminal and follows the command in a step. */
fun ContributionScope.terminalTaskOrchestratorWorker(): WorkerEntity = worker("terminal task orchestrator") {
  queryMany { TerminalTaskEntity.all().filter { it.ptyOutput != null } }.launchOnEach { task -> runTask(task) }
}

private suspend fun CoroutineScope.runTask(task: TerminalTaskEntity) {
  val ptyOutput = task.ptyOutput ?: return
  val terminal = waitForNotNull { TerminalTabEntity.all().firstOrNull { it.ptyOutputEntity.ptyOutput == ptyOutput }?.terminalContext() }
  // the step follows the first command the shell begins after the task's command is typed
  val unit = ExecutionUnitIndex(task.subscriber.captureExecutionUnits(ptyOutput).count())
  val step = change {
    new(TerminalTaskStepEntity) {
      it[TerminalTaskStepEntity.IdAttr] = task.id
      it[TerminalTaskStepEntity.SubscriberAttr] = task.subscriber
      it[TerminalTaskStepEntity.StateAttr] = TerminalTaskStepState.Scheduled
    }
  }
  launch {
    for (interruption in task.interruptionChannel) terminal.sendInput("\u0003")
  }
  terminal.sendInput(task.task.command + "\r", append = false)
  queryAsFlow { task.subscriber.captureExecutionUnit(ptyOutput, unit)?.state }
    .filterNotNull()
    .transformWhile { emit(it); !it.isComplete }
    .collect { state -> change { if (step.exists()) step.state = TerminalTaskStepState.Active(state, unit) } }
}
