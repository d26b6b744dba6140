package fleet.common.run.api.v2.internal

import fleet.api.UserId
import fleet.common.run.api.PtyCommand
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.v2.LaunchUID
import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskPresentation
import fleet.navigation.common.api.PtyOutput
import fleet.protocol.run.v2.TaskModifierKind
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.util.openmap.SerializableOpenMap
import fleet.util.openmap.SerializedValue
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** The value of a launcher modifier, as JSON. */
@Serializable
data class SerializableTaskLauncherModifier(val id: String, val value: JsonElement, val description: String? = null)

/** One task to launch: its launcher and params as JSON, its modifiers, and how it is shown. */
@Serializable
data class SerializableTaskLaunchDescription(
  val taskId: TaskIdentifier,
  val launcherId: String,
  val launcherParams: JsonElement,
  val presentation: TaskPresentation,
  val launcherModifiers: List<SerializableTaskLauncherModifier>,
)

/**
 * The order of the tasks of a launch. Sequentially runs [tasks] one after another, then the child
 * strategies one after another, and stops at the first that fails; InParallel runs them all at once.
 */
@Serializable
sealed class SerializableLaunchStrategy {
  abstract val tasks: List<SerializableTaskLaunchDescription>
  abstract val childStrategies: List<SerializableLaunchStrategy>

  @Serializable
  data class InParallel(
    override val tasks: List<SerializableTaskLaunchDescription>,
    override val childStrategies: List<SerializableLaunchStrategy>,
  ) : SerializableLaunchStrategy()

  @Serializable
  data class Sequentially(
    override val tasks: List<SerializableTaskLaunchDescription>,
    override val childStrategies: List<SerializableLaunchStrategy>,
  ) : SerializableLaunchStrategy()
}

/** What a launch was made from, kept so it can be launched again from its provider. */
@Serializable
data class SerializableLaunchContext(
  val selectedTaskId: TaskIdentifier,
  val taskModifiers: Map<TaskIdentifier, Set<TaskModifierKind>>,
  val runTasksContext: Map<TaskIdentifier, SerializableOpenMap<RunContextDomain>>,
  val providerContextId: String,
  val providerContextValue: SerializedValue,
  val isReusable: Boolean = true,
)

/** The back end that launches tasks: it creates the launch and step entities and runs the steps. */
interface LauncherApi : RemoteApi<Unit> {
  suspend fun launchTasks(launchId: LaunchUID, strategy: SerializableLaunchStrategy, launchContext: SerializableLaunchContext, userId: UserId?)

  /** Stops the running steps of the launch; completes once they have stopped or [timeoutSeconds] passed. */
  suspend fun abortLaunch(launchId: LaunchUID, timeoutSeconds: Int): Deferred<Unit>

  /** Stops the launch, then deletes it with its steps and outputs; completes when it is gone. */
  suspend fun abortAndCleanupLaunch(launchId: LaunchUID, timeoutSeconds: Int): Deferred<Unit>

  companion object : RemoteApiDescriptor<LauncherApi>("LauncherApi")
}

/** Attaches to a pty output of a launch. */
interface AttachApiV2 : RemoteApi<Unit> {
  /** Writes [stdin] to the process while the flow is collected; replays the commands after [lastTimestamp], then follows. */
  suspend fun attach(ptyOutput: PtyOutput, stdin: Flow<StdinCommand>, lastTimestamp: Long): Flow<List<PtyCommand>>

  companion object : RemoteApiDescriptor<AttachApiV2>("AttachApiV2")
}
