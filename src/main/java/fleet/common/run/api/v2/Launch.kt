package fleet.common.run.api.v2

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.get
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.v2.internal.SerializableLaunchContext
import fleet.common.user.UserEntity
import fleet.navigation.common.api.PtyOutput
import fleet.util.UID
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/** The id of a launch. */
@Serializable
@JvmInline
value class LaunchUID(val uid: UID) {
  override fun toString(): String = uid.toString()
}

/** An entity that keeps the context of a launch, enough to launch it again. */
interface RunLaunchContextEntity : Entity {
  val launchUid: LaunchUID
  val context: SerializableLaunchContext get() = this[contextAttr]

  companion object : Mixin<RunLaunchContextEntity>(RunLaunchContextEntity::class) {
    val contextAttr = requiredValue("context", SerializableLaunchContext.serializer())
  }
}

/** A launch of tasks, created by the back end when asked to launch; its [steps] are the runs of the tasks. */
data class LaunchEntity(override val eid: EID) : RunLaunchContextEntity {
  override val launchUid: LaunchUID by launchUidAttr
  val initiator: UserEntity? by initiatorAttr

  /** The runs of the tasks of this launch, in the order they were planned. */
  val steps: List<LaunchStepEntity<*>>
    get() = com.jetbrains.rhizomedb.entities(LaunchStepEntity.launchEntityAttr, this).sortedBy { it.order }

  companion object : EntityType<LaunchEntity>(LaunchEntity::class, ::LaunchEntity, RunLaunchContextEntity) {
    val launchUidAttr = requiredValue("launchUid", LaunchUID.serializer(), Indexing.UNIQUE)
    val initiatorAttr = optionalRef<UserEntity>("initiator")

    fun byUID(launchUid: LaunchUID): LaunchEntity? = com.jetbrains.rhizomedb.entity(launchUidAttr, launchUid)
  }
}

/** The run of one task of a launch: its status and where its output goes. */
data class LaunchStepEntity<L>(override val eid: EID) : Entity {
  val launchEntity: LaunchEntity by launchEntityAttr
  val taskId: TaskIdentifier by taskIdAttr
  val taskPresentation: TaskPresentation by taskPresentationAttr
  val status: RunNodeStatus by statusAttr
  val launcherId: String by launcherIdAttr
  val order: Int by orderAttr
  val ptyOutput: PtyOutput? by ptyOutputAttr

  companion object : EntityType<LaunchStepEntity<*>>(LaunchStepEntity::class, { LaunchStepEntity<Any?>(it) }) {
    val launchEntityAttr = requiredRef<LaunchEntity>("launchEntity", RefFlags.CASCADE_DELETE_BY)
    val taskIdAttr = requiredValue("taskId", TaskIdentifier.serializer(), Indexing.INDEXED)
    val taskPresentationAttr = requiredValue("taskPresentation", TaskPresentation.serializer())
    val statusAttr = requiredValue("status", RunNodeStatus.serializer())
    val launcherIdAttr = requiredValue("launcherId", String.serializer())
    val orderAttr = requiredValue("order", Int.serializer())
    val ptyOutputAttr = optionalValue("ptyOutput", PtyOutput.serializer())

    /** Every run of the task [taskId], in any launch. */
    fun entities(taskId: TaskIdentifier): Set<LaunchStepEntity<*>> = com.jetbrains.rhizomedb.entities(taskIdAttr, taskId)

    /** The run of [taskId] in [launch]. */
    fun entity(taskId: TaskIdentifier, launch: LaunchEntity): LaunchStepEntity<*>? =
      entities(taskId).firstOrNull { it.launchEntity == launch }
  }
}
