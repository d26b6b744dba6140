package fleet.common.run.api

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.kernel.change
import fleet.kernel.shared
import fleet.protocol.run.RunTask
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/** Where a run (a v1 run node, or a v2 launch step) is: not started, running, or over. */
@Serializable
sealed class RunNodeStatus {
  @Serializable
  data object NotStarted : RunNodeStatus()

  @Serializable
  data object Running : RunNodeStatus()

  /** The process ended by itself with [exitCode]; 0 is success. */
  @Serializable
  data class Finished(val exitCode: Int) : RunNodeStatus()

  /** The run could not start, or its launcher failed. */
  @Serializable
  data class Failed(val message: String) : RunNodeStatus()

  /** Stopped by the user. */
  @Serializable
  data object Aborted : RunNodeStatus()
}

/** Over: it will not change any more. */
fun RunNodeStatus.isTerminal(): Boolean =
  this is RunNodeStatus.Finished || this is RunNodeStatus.Failed || this == RunNodeStatus.Aborted

@JvmName("isTerminalOf")
fun isTerminal(status: RunNodeStatus): Boolean = status.isTerminal()

fun RunNodeStatus.isRunning(): Boolean = this == RunNodeStatus.Running

val RunNodeStatus.isNotStarted: Boolean get() = this == RunNodeStatus.NotStarted

/** Finished with exit code 0. */
fun RunNodeStatus.isSucceed(): Boolean = this is RunNodeStatus.Finished && exitCode == 0

/** The top node of the run this node belongs to. */
val RunNodeEntity.root: RunNodeEntity get() = generateSequence(this) { it.parent }.last()

/**
 * One run of a v1 task; a run with dependencies is a node whose children ([parentAttr]) are the
 * runs of the tasks, in order.
 */
data class RunNodeEntity(override val eid: EID) : PtyOutputSubscriberEntity {
  val title: String by titleAttr
  val status: RunNodeStatus by statusAttr
  val parent: RunNodeEntity? by parentAttr

  val children: List<RunNodeEntity> get() = entities(parentAttr, this).sortedBy { it.eid }

  companion object : EntityType<RunNodeEntity>(RunNodeEntity::class, ::RunNodeEntity) {
    val titleAttr = requiredValue("title", String.serializer())
    val statusAttr = requiredValue("status", RunNodeStatus.serializer())
    val parentAttr = optionalRef<RunNodeEntity>("parent", RefFlags.CASCADE_DELETE_BY)
  }
}

/** The request made for the run of [runNode]; null for the children of a run. */
fun RunNodeEntity.requestEntity(): RunTaskRequestEntity? = entity(RunTaskRequestEntity.runNodeEntityAttr, this)

/** Asks the back end to stop the run: its status becomes [RunNodeStatus.Aborted]. */
suspend fun RunNodeEntity.setStatusToStopped() {
  change {
    shared {
      if (exists() && !status.isTerminal()) this@setStatusToStopped[RunNodeEntity.statusAttr] = RunNodeStatus.Aborted
    }
  }
}

/**
 * A request to run [runTask] (v1); the back end answers it with a run node ([runNodeEntity]).
 */
data class RunTaskRequestEntity(override val eid: EID) : Entity {
  val runTask: RunTask by runTaskAttr
  val runConfigEntity: RunConfigEntity? by runConfigEntityAttr
  val runNodeEntity: RunNodeEntity? by runNodeEntityAttr
  val activateRunTab: Boolean by activateRunTabAttr

  companion object : EntityType<RunTaskRequestEntity>(RunTaskRequestEntity::class, ::RunTaskRequestEntity) {
    val runTaskAttr = requiredValue("runTask", RunTask.serializer())
    val runConfigEntityAttr = optionalRef<RunConfigEntity>("runConfigEntity", RefFlags.CASCADE_DELETE_BY)
    val runNodeEntityAttr = optionalRef<RunNodeEntity>("runNodeEntity")
    val activateRunTabAttr = requiredValue("activateRunTab", Boolean.serializer())
  }
}

/** What a run tab shows: the newest root run node of a configuration. */
data class SharedRunNodeIdentity(override val eid: EID) : Entity {
  val latestRoot: RunNodeEntity by latestRootAttr

  companion object : EntityType<SharedRunNodeIdentity>(SharedRunNodeIdentity::class, ::SharedRunNodeIdentity) {
    val latestRootAttr = requiredRef<RunNodeEntity>("latestRoot", RefFlags.CASCADE_DELETE_BY)
  }
}
