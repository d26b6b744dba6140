package fleet.protocol.run.v2

import fleet.api.ProjectRootId
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A task as a back end provides it: its [title], its [type], the task payload and modifier values
 * as one JSON object, and the descriptors of the tasks it depends on.
 */
@Serializable
data class RpcTask(
  val title: String,
  val type: TaskTypeId,
  val task: JsonObject,
  val dependencies: List<TaskDescriptor> = emptyList(),
  val isStandalone: Boolean = true,
)

/** A provided task with its descriptor. */
@Serializable
data class RunTaskDescriptor(val descriptor: TaskDescriptor, val task: RpcTask)

/** A change of the tasks of a subscription. */
@Serializable
sealed class RpcTaskUpdate {
  @Serializable
  data class Put(val taskDescriptor: TaskDescriptor, val task: RpcTask) : RpcTaskUpdate()

  @Serializable
  data class Remove(val taskDescriptor: TaskDescriptor) : RpcTaskUpdate()

  @Serializable
  data object Clear : RpcTaskUpdate()
}

/** The tasks known when subscribing, then their changes. */
class RpcTasksSubscription(
  val initial: List<RunTaskDescriptor>,
  val updates: Flow<List<RpcTaskUpdate>>,
)

/** The meta of a [RunTaskProviderApi] service: who provides the tasks, and how much it is preferred. */
data class RunTaskProviderMeta(val providerId: TaskProviderId, val priority: Int = 0)

/** A back end that provides the tasks of a project or of a place in a document. */
interface RunTaskProviderApi : RemoteApi<RunTaskProviderMeta> {
  suspend fun subscribeAllProjectRunTasks(projectRootId: ProjectRootId): RpcTasksSubscription

  suspend fun subscribeRunTasks(documentUid: UID, offset: Long): RpcTasksSubscription

  companion object : RemoteApiDescriptor<RunTaskProviderApi>("RunTaskProviderApi")
}
