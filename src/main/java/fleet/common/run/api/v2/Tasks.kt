package fleet.common.run.api.v2

import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.codeinsight.ProtocolIcon
import fleet.common.fs.SharedProjectRootEntity
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskProviderId
import fleet.util.Either
import fleet.util.openmap.SerializableKey
import fleet.util.serialization.DataSerializer
import kotlinx.serialization.Serializable

/** Names a task: the provider that provides it and its descriptor there. Ordered by provider, then descriptor. */
@Serializable
data class TaskIdentifier(val providerId: TaskProviderId, val descriptor: TaskDescriptor) : Comparable<TaskIdentifier> {
  override fun compareTo(other: TaskIdentifier): Int =
    compareValuesBy(this, other, { it.providerId.id }, { it.descriptor.id })
}

/** How a task is shown: its title, a subtitle and an icon; a [temporary] task is not saved (shown in italics). */
@Serializable
data class TaskPresentation(
  val title: String,
  val subtitle: String? = null,
  val icon: ProtocolIcon? = null,
  val temporary: Boolean = false,
)

/**
 * Why a task can't be run. The public cases are here; the run's own cases are the
 * [fleet.common.run.impl.v2.InternalTaskError]s.
 */
abstract class TaskError {
  data class BackendNotReady(val reason: String) : TaskError()

  data class Message(val message: String) : TaskError()

  data object SmartModeRequired : TaskError()

  /** The closest project root of the task is not active. */
  data class InactiveProjectRoot(val projectRootId: ProjectRootId) : TaskError()
}

fun Either.Companion.smartModeRequired(): Either<Nothing, TaskError> = Either.error(TaskError.SmartModeRequired)

/** The domain of the run context: what the UI knows when a task is run (task root, project root, ...). */
object RunContextDomain

object CommonRunContextKeys {
  /** The folder a task runs relative to. */
  val taskRootKey: SerializableKey<FileAddress, RunContextDomain> =
    SerializableKey(name = "fleet.run/taskRoot", serializer = FileAddress.serializer())

  /** The project root a task belongs to; kept by its id. */
  val projectRootKey: SerializableKey<SharedProjectRootEntity, RunContextDomain> =
    SerializableKey(name = "fleet.run/projectRoot", serializer = ProjectRootSerializer)
}

private object ProjectRootSerializer : DataSerializer<SharedProjectRootEntity, ProjectRootId>(ProjectRootId.serializer()) {
  override fun fromData(data: ProjectRootId): SharedProjectRootEntity =
    requireNotNull(entity(SharedProjectRootEntity.idAttr, data)) { "Unknown project root $data" }

  override fun toData(value: SharedProjectRootEntity): ProjectRootId = value.id
}
