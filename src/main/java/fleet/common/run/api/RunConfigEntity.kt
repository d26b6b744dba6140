package fleet.common.run.api

import fleet.common.run.api.v2.TaskPresentation
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import fleet.api.FileAddress
import fleet.api.LocationInFile
import fleet.api.selfAndParents
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity
import fleet.kernel.change
import fleet.kernel.shared
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import kotlinx.serialization.builtins.serializer

/**
 * A run configuration of the legacy (v1) run: a [name] and a task [type]. Declared in a run.json
 * document, provided by a back end for a document, or made from a run task.
 */
interface RunConfigEntity : Entity {
  val name: String get() = this[nameAttr]
  val type: TaskType get() = this[typeAttr]

  /** The status of the newest run of this configuration; [RunNodeStatus.NotStarted] when it never ran. */
  fun status(): RunNodeStatus =
    entities(RunTaskRequestEntity.runConfigEntityAttr, this).maxByOrNull { it.eid }?.runNodeEntity?.status
    ?: RunNodeStatus.NotStarted

  /** How a run of this configuration is shown: under the configuration's name. */
  fun presentation(): TaskPresentation = TaskPresentation(title = name)

  companion object : Mixin<RunConfigEntity>(RunConfigEntity::class) {
    val nameAttr = requiredValue("name", String.serializer())
    val typeAttr = requiredValue("type", TaskType.serializer())
  }
}

/** A configuration a back end provided for a place in a document. */
data class ProvidedRunConfigEntity(override val eid: EID) : RunConfigEntity {
  val location: LocationInFile? by locationAttr
  val sharedProjectRootEntity: SharedProjectRootEntity by sharedProjectRootEntityAttr
  val owner: Entity by ownerAttr

  companion object : EntityType<ProvidedRunConfigEntity>(ProvidedRunConfigEntity::class, ::ProvidedRunConfigEntity, RunConfigEntity) {
    val locationAttr = optionalTransient<LocationInFile>("location")
    val sharedProjectRootEntityAttr = requiredRef<SharedProjectRootEntity>("sharedProjectRootEntity", RefFlags.CASCADE_DELETE_BY)
    /** The workspace root or the document; the configuration goes with it. */
    val ownerAttr = requiredRef<Entity>("owner", RefFlags.CASCADE_DELETE_BY)
  }
}

/** A configuration declared in a run.json document, as a member of that document's group. */
data class DocumentBasedRunConfigEntity(override val eid: EID) : RunConfigEntity {
  val groupEntity: DocumentBasedRunConfigGroupEntity by groupEntityAttr

  companion object : EntityType<DocumentBasedRunConfigEntity>(DocumentBasedRunConfigEntity::class, ::DocumentBasedRunConfigEntity, RunConfigEntity) {
    val groupEntityAttr = requiredRef<DocumentBasedRunConfigGroupEntity>("groupEntity", RefFlags.CASCADE_DELETE_BY)
  }
}

/** A configuration made from a run task, e.g. one an ad-hoc provider found at the caret. */
data class RunTaskConfigEntity(override val eid: EID) : RunConfigEntity {
  val runTask: RunTask by runTaskAttr
  val sharedProjectRootEntity: SharedProjectRootEntity? by sharedProjectRootEntityAttr

  companion object : EntityType<RunTaskConfigEntity>(RunTaskConfigEntity::class, ::RunTaskConfigEntity, RunConfigEntity) {
    val runTaskAttr = requiredValue("runTask", RunTask.serializer())
    val sharedProjectRootEntityAttr = optionalRef<SharedProjectRootEntity>("sharedProjectRootEntity", RefFlags.CASCADE_DELETE_BY)
    val documentAttr = optionalRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
  }
}

/** Whether the task was asked to run under the debugger (the "debug" meta value). */
val RunTask.debug: Boolean get() = meta["debug"] == "true"

/** The project root the task belongs to, when it names one that is known. */
fun RunTask.location(): SharedProjectRootEntity? =
  projectRootId?.let { entity(SharedProjectRootEntity.idAttr, it) }

fun RunTask.withLocation(root: SharedProjectRootEntity?): RunTask = copy(projectRootId = root?.id)

/** The project root that holds [projectDirectory]: the one at it, or else the closest one above it. */
fun guessLocation(type: TaskType?, projectDirectory: FileAddress): SharedProjectRootEntity? =
  projectDirectory.selfAndParents.firstNotNullOfOrNull { dir -> entity(SharedProjectRootEntity.fileAddressAttr, dir) }

/**
 * The configuration of [runTask] for [document]: the existing one of the same name, type and
 * location, or a new one.
 */
suspend fun getOrCreateRunTaskConfiguration(runTask: RunTask, location: SharedProjectRootEntity?, document: DocumentEntity): RunConfigEntity? =
  change {
    shared {
      entities(RunTaskConfigEntity.documentAttr, document).firstOrNull {
        it.name == runTask.title && it.type == runTask.type && it.sharedProjectRootEntity == location
      }?.also { it[RunTaskConfigEntity.runTaskAttr] = runTask.withLocation(location) }
      ?: new(RunTaskConfigEntity) {
        it[RunConfigEntity.nameAttr] = runTask.title
        it[RunConfigEntity.typeAttr] = runTask.type
        it[RunTaskConfigEntity.runTaskAttr] = runTask.withLocation(location)
        it[RunTaskConfigEntity.sharedProjectRootEntityAttr] = location
        it[RunTaskConfigEntity.documentAttr] = document
      }
    }
  }

/** Whether a task type can run under a debugger. */
enum class DebugAvailability { Available, NotAvailable }
