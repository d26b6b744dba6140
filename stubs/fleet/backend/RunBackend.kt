// Stand-in for the workspace server's run back end: launches tasks as processes on this machine
// (ProcessBuilder, in the task's working folder, with its environment and env file), streams their
// output as pty commands, writes their input, stops them on abort, and keeps the launch and step
// entities up to date as the server would.
package fleet.backend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.changeStore
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.get
import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.UserId
import fleet.common.run.api.AttachApi
import fleet.common.run.api.PtyCommand
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.SharedRunNodeIdentity
import fleet.common.run.api.ShellName
import fleet.common.run.api.requestEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.isTerminal
import fleet.common.run.api.output.ProgressOutputEntity
import fleet.common.run.api.shellName
import fleet.common.run.api.v2.CommandLineParams
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.api.v2.LaunchStepEntity
import fleet.common.run.api.v2.LaunchUID
import fleet.common.run.api.v2.RunLaunchContextEntity
import fleet.common.run.api.v2.allowParallelRunLauncherModifier
import fleet.common.run.api.v2.cliTaskLauncherModifier
import fleet.common.run.api.v2.commandLineLauncherID
import fleet.common.run.api.v2.internal.AttachApiV2
import fleet.common.run.api.v2.internal.LauncherApi
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.run.api.v2.internal.SerializableLaunchContext
import fleet.common.run.api.v2.internal.SerializableLaunchStrategy
import fleet.common.run.api.v2.internal.SerializableTaskLaunchDescription
import fleet.common.run.impl.terminal.TerminalMetaEntity
import fleet.common.run.impl.terminal.terminalLauncherId
import fleet.common.run.impl.terminal.terminalLauncherModifier
import fleet.common.run.impl.v2.NoParallelRunEntity
import fleet.common.run.impl.v2.SharedViewRequest
import fleet.common.topology.registerService
import fleet.common.user.UserEntity
import fleet.kernel.change
import fleet.kernel.deprecatedUid
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.common.run.impl.PtyOwnerEntity
import fleet.frontend.run.impl.pty.PtySubscriptionEntity
import fleet.kernel.waitFor
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunTask
import fleet.protocol.run.RunTaskCollectorApi
import fleet.protocol.run.TaskType as RunTaskType
import fleet.api.parent
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.services.DocumentServiceInfoEntity
import fleet.common.topology.ServiceEntity
import com.jetbrains.rhizomedb.entities
import fleet.protocol.run.traverseDependencies
import fleet.kernel.shared
import fleet.kernel.waitForNotNull
import fleet.navigation.common.api.PtyOutput
import fleet.navigation.common.api.PtyOutputLocation
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.common.api.ptyOutputTypeId
import fleet.util.UID
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** The run back end of this machine: the provider of its services. */
data class RunBackendEntity(override val eid: EID) : Entity {
  companion object : EntityType<RunBackendEntity>(RunBackendEntity::class, ::RunBackendEntity)
}

/** Starts the run back end in [scope] and offers its LauncherApi, AttachApi, AttachApiV2 and RunTaskProviderApi services. */
fun startRunBackend(scope: CoroutineScope): RunBackend {
  val backend = RunBackend(scope)
  changeStore {
    val provider = new(RunBackendEntity)
    registerService(provider, LauncherApi, backend)
    registerService(provider, AttachApiV2, backend.attachV2)
    registerService(provider, AttachApi, backend.attachV1)
    val apis = listOf(registerWorkspaceTaskProvider(provider), registerService(provider, RunTaskCollectorApi, backend.collector))
    scope.launch { serveDocuments(apis.associateBy { it.apiName }) }
  }
  scope.launch { backend.serveRunRequests() }
  scope.launch { backend.followClears() }
  return backend
}

/** The back end serves each document of a file in a project root with [apis]. */
private suspend fun serveDocuments(apis: Map<String, ServiceEntity>) {
  each(DocumentFileEntity).launchOnEach { file ->
    val roots = SharedProjectRootEntity.all().filter { Path.of(file.fileAddress.path.value).startsWith(it.fileAddress.path.value) }
    if (roots.isEmpty()) return@launchOnEach
    change {
      shared {
        if (entities(DocumentServiceInfoEntity.documentEntityAttr, file.document).isEmpty()) new(DocumentServiceInfoEntity) {
          it[DocumentServiceInfoEntity.documentEntityAttr] = file.document
          it[DocumentServiceInfoEntity.apisAttr] = apis
          it[DocumentServiceInfoEntity.sharedProjectRootEntitiesAttr] = roots.toSet()
        }
      }
    }
  }
}

private val json = Json { ignoreUnknownKeys = true }

class RunBackend internal constructor(private val scope: CoroutineScope) : LauncherApi {
  private val streams = ConcurrentHashMap<UID, PtyStream>()
  private val launches = ConcurrentHashMap<LaunchUID, Job>()
  private val processes = ConcurrentHashMap<EID, Process>()

  private fun stream(id: UID): PtyStream = streams.computeIfAbsent(id) { PtyStream() }

  internal val attachV2 = object : AttachApiV2 {
    override suspend fun attach(ptyOutput: PtyOutput, stdin: Flow<StdinCommand>, lastTimestamp: Long): Flow<List<PtyCommand>> =
      stream(ptyOutput.id).attach(stdin, lastTimestamp)
  }

  /** The v1 task of a document: the script it is, as the back end's task provider finds it. */
  internal val collector = object : RunTaskCollectorApi {
    override suspend fun findRunTask(documentUid: UID, offset: Long): RunTask? {
      val file = entity(DocumentEntity.uidAttr, documentUid)?.let { entity(DocumentFileEntity.documentAttr, it) } ?: return null
      val script = WorkspaceTaskProvider().subscribeRunTasks(documentUid, offset).initial.firstOrNull() ?: return null
      return RunTask(script.task.title, RunTaskType(script.task.type.id), file.fileAddress.parent()!!, script.task.task)
    }
  }

  internal val attachV1 = object : AttachApi {
    override suspend fun attach(uid: UID, stdin: Flow<StdinCommand>, lastTimestamp: Long): Flow<List<PtyCommand>> =
      stream(uid).attach(stdin, lastTimestamp)
  }

  /** Where the steps of a sequence write: one output for the whole sequence. */
  private class Output { var state: PtyOutputStateEntity<*>? = null }

  override suspend fun launchTasks(launchId: LaunchUID, strategy: SerializableLaunchStrategy, launchContext: SerializableLaunchContext, userId: UserId?) {
    val planned = ArrayList<SerializableTaskLaunchDescription>()
    fun plan(s: SerializableLaunchStrategy) {
      planned.addAll(s.tasks)
      s.childStrategies.forEach(::plan)
    }
    plan(strategy)
    val steps = change {
      shared {
        val launch = new(LaunchEntity) {
          it[LaunchEntity.launchUidAttr] = launchId
          it[RunLaunchContextEntity.contextAttr] = launchContext
          it[LaunchEntity.initiatorAttr] = userId?.let { id -> UserEntity.all().firstOrNull { u -> u.userId == id } }
        }
        planned.mapIndexed { i, task ->
          task to new(LaunchStepEntity) {
            it[LaunchStepEntity.launchEntityAttr] = launch
            it[LaunchStepEntity.taskIdAttr] = task.taskId
            it[LaunchStepEntity.taskPresentationAttr] = task.presentation
            it[LaunchStepEntity.statusAttr] = RunNodeStatus.NotStarted
            it[LaunchStepEntity.launcherIdAttr] = task.launcherId
            it[LaunchStepEntity.orderAttr] = i
          }
        }.toMap()
      }
    }
    launches[launchId] = scope.launch(Dispatchers.IO) {
      try {
        run(launchId, strategy, Output(), steps)
      }
      finally {
        // what did not get to run is over too
        withContext(NonCancellable) { setStatus(steps.values, RunNodeStatus.Aborted) { it == RunNodeStatus.NotStarted } }
      }
    }
    // a launch a client deletes (e.g. stopping its runs before a close) stops
    val launched = launches.getValue(launchId)
    val stopper = scope.launch {
      waitFor { LaunchEntity.byUID(launchId) == null }
      steps.values.forEach { step -> processes[step.eid]?.let { kill(it) } }
      launched.cancel()
    }
    launched.invokeOnCompletion { stopper.cancel() }
  }

  /** Runs the tasks of [strategy]; false when one failed (a sequence stops there). */
  private suspend fun run(launchId: LaunchUID, strategy: SerializableLaunchStrategy, output: Output,
                          steps: Map<SerializableTaskLaunchDescription, LaunchStepEntity<*>>): Boolean = when (strategy) {
    is SerializableLaunchStrategy.Sequentially ->
      strategy.tasks.all { runStep(launchId, it, steps.getValue(it), output) } &&
      strategy.childStrategies.all { run(launchId, it, output, steps) }
    is SerializableLaunchStrategy.InParallel -> coroutineScope {
      (strategy.tasks.map { async { runStep(launchId, it, steps.getValue(it), Output()) } } +
       strategy.childStrategies.map { async { run(launchId, it, Output(), steps) } }).awaitAll().all { it }
    }
  }

  private fun <T> JsonElement.decode(serializer: KSerializer<T>): T = json.decodeFromJsonElement(serializer, this)

  private fun SerializableTaskLaunchDescription.modifier(id: String): JsonElement? = launcherModifiers.firstOrNull { it.id == id }?.value

  private suspend fun runStep(launchId: LaunchUID, task: SerializableTaskLaunchDescription, step: LaunchStepEntity<*>, output: Output): Boolean {
    if (!mayRun(task, step)) return false
    val command = when (task.launcherId) {
      commandLineLauncherID.id, terminalLauncherId.id -> task.launcherParams.decode(CommandLineParams.serializer())
      else -> return fail(step, "No launcher '${task.launcherId}' on this back end")
    }
    val cli = task.modifier(cliTaskLauncherModifier.id)?.decode(cliTaskLauncherModifier.serializer)
    val terminal = task.modifier(terminalLauncherModifier.id)?.decode(terminalLauncherModifier.serializer)
    val state = change {
      shared {
        val state = output.state
                    ?: PtyOutputStateEntity.byLaunch(launchId).firstOrNull { it.activeTaskId == task.taskId }
                    ?: UID.random().let { id ->
                      // no client opened a view for it: ask the clients to show one
                      val location = PtyOutputLocation(id, title = task.presentation.title)
                      new(SharedViewRequest) {
                        it[SharedViewRequest.idAttr] = ptyOutputTypeId
                        it[SharedViewRequest.locationAttr] = json.encodeToJsonElement(PtyOutputLocation.serializer(), location)
                      }
                      PtyOutputStateEntity(PtyOutput(id), launchId, task.taskId, ViewLocation(ptyOutputTypeId, location), PtyOutputLocation.serializer())
                    }
        state[PtyOutputStateEntity.activeTaskIdAttr] = task.taskId
        step[LaunchStepEntity.ptyOutputAttr] = state.ptyOutput
        if (terminal != null && entity(TerminalMetaEntity.ptyStateEntityAttr, state) == null) {
          new(TerminalMetaEntity) {
            it[TerminalMetaEntity.ptyStateEntityAttr] = state
            it[TerminalMetaEntity.shellAttr] = shellName(command.program, Os.local())
            it[TerminalMetaEntity.cwdAttr] = cli?.workingDir
            it[TerminalMetaEntity.profileAttr] = terminal.profile
          }
        }
        state
      }
    }
    output.state = state
    val exitCode = try {
      runProcess(stream(state.ptyOutput.id), command.program, if (terminal != null) interactive(command.program, command.args) else command.args, cli?.workingDir, cli?.environment.orEmpty(), cli?.environmentFile, shell = terminal != null) {
        processes[step.eid] = it
        setStatus(listOf(step), RunNodeStatus.Running)
        // a process tells nothing of its progress: unknown while it runs
        change { shared { if (state.exists()) state[PtyOutputStateEntity.progressAttr] = -1f } }
      }
    }
    catch (e: IOException) {
      return fail(step, e.message ?: "Cannot run ${command.program}")
    }
    finally {
      processes.remove(step.eid)
      withContext(NonCancellable) { change { shared { if (state.exists()) state[PtyOutputStateEntity.progressAttr] = null } } }
    }
    if (terminal == null) stream(state.ptyOutput.id).write("\nProcess finished with exit code $exitCode\n")
    // an aborted step stays aborted
    setStatus(listOf(step), RunNodeStatus.Finished(exitCode)) { it == RunNodeStatus.Running }
    return exitCode == 0
  }

  /**
   * Runs [program] with its output in [stream] and its input from it; [started] is called once it
   * runs. Gives its exit code; throws [IOException] (after writing it to the stream) when it can't start.
   * In a [shell], what it runs is in the foreground, else the process itself is.
   */
  private suspend fun runProcess(stream: PtyStream, program: String, args: List<String>, workingDir: FileAddress?,
                                 environment: Map<String, String>, envFile: FileAddress?, shell: Boolean = false,
                                 started: suspend (Process) -> Unit): Int {
    val process = try {
      // a shell starts with SIGINT handled by default, as on a pty, whatever this process ignores
      val builder = ProcessBuilder((if (shell) listOf("env", "--default-signal=INT") else emptyList()) + program + args).redirectErrorStream(true)
      if (workingDir != null) builder.directory(Path.of(workingDir.path.value).toFile())
      envFile?.let { builder.environment().putAll(readEnvFile(it)) }
      builder.environment().putAll(environment)
      withContext(Dispatchers.IO) { builder.start() }
    }
    catch (e: IOException) {
      stream.write("${e.message}\n")
      throw e
    }
    try {
      stream.stdin = process.outputStream
      stream.foreground = { (if (shell) emptyList() else listOf(process.toHandle())) + process.descendants().toList() }
      stream.processLaunched()
      started(process)
      val exitCode = coroutineScope {
        // the read below can't be cancelled: a run cancelled (its back end stopped) kills the process, which ends it
        val killer = launch { try { awaitCancellation() } finally { if (process.isAlive) kill(process) } }
        withContext(Dispatchers.IO) {
          val reader = process.inputStream.reader()
          val buffer = CharArray(8192)
          while (true) {
            val n = reader.read(buffer)
            if (n < 0) break
            stream.write(String(buffer, 0, n))
          }
          process.waitFor()
        }.also { killer.cancel() }
      }
      stream.processTerminated(exitCode)
      return exitCode
    }
    finally {
      if (process.isAlive) kill(process)
      stream.stdin = null
      stream.foreground = { emptyList() }
    }
  }

  /** Runs [command] in [workingDir] as a build: its output goes to the output [id]; gives its exit code. */
  suspend fun runBuild(id: UID, command: List<String>, workingDir: FileAddress): Int =
    try { runProcess(stream(id), command.first(), command.drop(1), workingDir, emptyMap(), null) {} } catch (e: IOException) { -1 }

  /** Answers each v1 run request with a run node, runs its task and its dependencies in order, and stops when the node is aborted. */
  internal suspend fun serveRunRequests() {
    each(RunTaskRequestEntity).launchOnEach { request ->
      if (request.runNodeEntity != null) return@launchOnEach
      val task = request.runTask
      val node = change {
        shared {
          val node = new(RunNodeEntity) {
            it[RunNodeEntity.titleAttr] = task.title
            it[RunNodeEntity.statusAttr] = RunNodeStatus.Running
          }
          request[RunTaskRequestEntity.runNodeEntityAttr] = node
          // a configuration's run tab follows its newest run
          val identity = request.runConfigEntity?.let { config ->
            SharedRunNodeIdentity.all().firstOrNull { it.latestRoot.requestEntity()?.runConfigEntity == config }
          }
          if (identity != null) identity[SharedRunNodeIdentity.latestRootAttr] = node
          else new(SharedRunNodeIdentity) { it[SharedRunNodeIdentity.latestRootAttr] = node }
          // a process tells nothing of its progress: unknown while it runs
          new(ProgressOutputEntity) { it[ProgressOutputEntity.ownerAttr] = node; it[ProgressOutputEntity.ratioAttr] = -1f }
          node
        }
      }
      val stream = stream(node.deprecatedUid())
      var running: Process? = null
      val stopper = launch {
        waitFor { !node.exists() || node.status == RunNodeStatus.Aborted }
        running?.let { kill(it) }
      }
      val status = try {
        task.traverseDependencies().fold<RunTask, RunNodeStatus>(RunNodeStatus.Finished(0)) { last, t ->
          if (last != RunNodeStatus.Finished(0) || !node.exists() || node.status == RunNodeStatus.Aborted) return@fold last
          if (t.type != CommandLineTask.TYPE) return@fold RunNodeStatus.Failed("No runner for tasks of type '${t.type}'")
          val command = t.task.decode(CommandLineTask.serializer())
          try {
            RunNodeStatus.Finished(runProcess(stream, command.program, command.args, t.workingDir, t.environment, t.envFile) { running = it })
          }
          catch (e: IOException) {
            RunNodeStatus.Failed(e.message ?: "Cannot run ${command.program}")
          }
        }
      }
      finally {
        stopper.cancel()
      }
      change {
        shared {
          if (node.exists() && node.status == RunNodeStatus.Running) node[RunNodeEntity.statusAttr] = status
          entity(ProgressOutputEntity.ownerAttr, node)?.delete()
        }
      }
    }
  }

  /** A clear of an output (a new [PtyOwnerEntity.clearTimestamp]) drops the lines it has shown so far from what its stream sends later. */
  internal suspend fun followClears() {
    each(PtyOwnerEntity).launchOnEach { owner ->
      query { owner.clearTimestamp }.asValuesFlow().collect { timestamp ->
        if (timestamp != null) entity(PtySubscriptionEntity.ownerAttr, owner[PtyOwnerEntity.ptyAttr])?.let { streams[it.connection.ptyOutput.id] }?.clear()
      }
    }
  }

  /** A task that may not run in parallel asks the user what to do with its other runs, and waits for the answer. */
  private suspend fun mayRun(task: SerializableTaskLaunchDescription, step: LaunchStepEntity<*>): Boolean {
    val allowParallel = task.modifier(allowParallelRunLauncherModifier.id)?.decode(allowParallelRunLauncherModifier.serializer)?.allowParallelRun ?: true
    val others = { LaunchStepEntity.entities(task.taskId).filter { it != step && it.exists() && it.status == RunNodeStatus.Running } }
    if (allowParallel || others().isEmpty()) return true
    val question = change { shared { new(NoParallelRunEntity) { it[NoParallelRunEntity.launchStepEntityAttr] = step } } }
    val answer = waitForNotNull { if (question.exists()) question.result else NoParallelRunEntity.Result.CANCEL }
    change { shared { if (question.exists()) question.delete() } }
    if (answer == NoParallelRunEntity.Result.CANCEL) {
      setStatus(listOf(step), RunNodeStatus.Aborted)
      return false
    }
    val replaced = others()
    setStatus(replaced, RunNodeStatus.Aborted)
    replaced.forEach { other -> processes[other.eid]?.let { kill(it) } }
    return true
  }

  /**
   * The args that make a terminal's shell interactive (prompt, rc file) on pipes, as a pty would;
   * bash's line editing, which needs a tty, is off: the stream echoes what is typed.
   */
  private fun interactive(program: String, args: List<String>): List<String> = when (shellName(program, Os.local())) {
    ShellName.bash -> listOf("--noediting") + args + "-i"
    ShellName.sh, ShellName.zsh, ShellName.fish -> args + "-i"
    else -> args
  }

  /** KEY=VALUE lines; blank lines and # comments are skipped, quotes around a value are dropped. */
  private fun readEnvFile(file: FileAddress): Map<String, String> =
    Files.readAllLines(Path.of(file.path.value)).map { it.trim() }
      .filter { it.isNotEmpty() && !it.startsWith("#") && it.contains('=') }
      .associate { line ->
        val (key, value) = line.removePrefix("export ").split('=', limit = 2)
        key.trim() to value.trim().let { v -> if (v.length >= 2 && v[0] == v.last() && v[0] in "\"'") v.substring(1, v.length - 1) else v }
      }

  private suspend fun fail(step: LaunchStepEntity<*>, message: String): Boolean {
    // a step stopped meanwhile (its output closed as it was killed) stays stopped
    setStatus(listOf(step), RunNodeStatus.Failed(message)) { !it.isTerminal() }
    return false
  }

  private suspend fun setStatus(steps: Collection<LaunchStepEntity<*>>, status: RunNodeStatus, onlyIf: (RunNodeStatus) -> Boolean = { true }) {
    change {
      shared {
        steps.filter { it.exists() && onlyIf(it.status) }.forEach { it[LaunchStepEntity.statusAttr] = status }
      }
    }
  }

  /** Kills [process] first, so that it starts nothing more, then what it started. */
  private fun kill(process: Process) {
    val descendants = process.descendants().toList()
    process.destroyForcibly()
    descendants.forEach { it.destroyForcibly() }
  }

  override suspend fun abortLaunch(launchId: LaunchUID, timeoutSeconds: Int): Deferred<Unit> {
    val launch = LaunchEntity.byUID(launchId)
    val steps = launch?.steps.orEmpty()
    setStatus(steps, RunNodeStatus.Aborted) { !it.isTerminal() }
    steps.forEach { step -> processes[step.eid]?.let { kill(it) } }
    val job = launches[launchId]
    return scope.async<Unit> {
      withTimeoutOrNull(timeoutSeconds * 1000L) { job?.join() }
      job?.cancel()
    }
  }

  override suspend fun abortAndCleanupLaunch(launchId: LaunchUID, timeoutSeconds: Int): Deferred<Unit> {
    val aborted = abortLaunch(launchId, timeoutSeconds)
    val cleanup = scope.async<Unit> {
      aborted.await()
      launches.remove(launchId)
      change {
        shared {
          PtyOutputStateEntity.byLaunch(launchId).forEach { streams.remove(it.ptyOutput.id); it.delete() }
          LaunchEntity.byUID(launchId)?.delete()
        }
      }
    }
    // given no time, the launch is gone before the caller reads on: the host's reads see one state of the store, this one's don't
    if (timeoutSeconds == 0) cleanup.join()
    return cleanup
  }
}
