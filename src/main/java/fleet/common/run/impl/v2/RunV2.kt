package fleet.common.run.impl.v2

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.v2.LaunchStepEntity
import fleet.common.run.api.v2.LaunchUID
import fleet.common.run.api.v2.RunLaunchContextEntity
import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.run.impl.config.string
import fleet.kernel.DurableEntityType
import fleet.navigation.common.api.ViewTypeId
import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskTypeId
import fleet.util.Either
import fleet.util.flatMap
import fleet.util.openmap.SerializedValue
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.PairSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** A task launched lately, with the context to launch it again. Kept across sessions. */
data class RecentTaskEntity(override val eid: EID) : RunLaunchContextEntity {
  val taskIdentifier: TaskIdentifier by taskIdentifierAttr
  /** When it was launched, in ms; the newest is the most recent. */
  val order: Long by orderAttr
  override val launchUid: LaunchUID by launchUidAttr

  companion object : DurableEntityType<RecentTaskEntity>(RecentTaskEntity::class, ::RecentTaskEntity, RunLaunchContextEntity) {
    val taskIdentifierAttr = requiredValue("taskIdentifier", TaskIdentifier.serializer(), Indexing.UNIQUE)
    val orderAttr = requiredValue("order", Long.serializer())
    val launchUidAttr = requiredValue("launchUid", LaunchUID.serializer())
  }
}

/** Keeps the [size] most recent tasks and deletes the older ones. */
fun ChangeScope.trimRecentConfigs(size: Int) {
  RecentTaskEntity.all().sortedByDescending { it.order }.drop(size.coerceAtLeast(0)).forEach { delete(it) }
}

/** A task a back end asked the client to launch; the first client that sees it launches it and deletes it. */
data class InterceptedTaskEntity(override val eid: EID) : Entity {
  val taskDescriptor: TaskDescriptor by descriptorAttr
  val task: RpcTask by taskAttr
  val dependencies: List<Pair<TaskDescriptor, RpcTask>> by dependenciesAttr
  val projectRoot: SharedProjectRootEntity by projectRootAttr

  companion object : EntityType<InterceptedTaskEntity>(InterceptedTaskEntity::class, ::InterceptedTaskEntity) {
    val descriptorAttr = requiredValue("descriptor", TaskDescriptor.serializer(), Indexing.UNIQUE)
    val taskAttr = requiredValue("task", RpcTask.serializer())
    val dependenciesAttr = requiredValue("dependencies", ListSerializer(PairSerializer(TaskDescriptor.serializer(), RpcTask.serializer())))
    val projectRootAttr = requiredRef<SharedProjectRootEntity>("projectRoot", RefFlags.CASCADE_DELETE_BY)
  }
}

/**
 * A step that may not run while another run of its task is going: the user answers whether to stop
 * the other run ([Result.REPLACE_OTHER]) or not to run ([Result.CANCEL]).
 */
data class NoParallelRunEntity(override val eid: EID) : Entity {
  val launchStepEntity: LaunchStepEntity<*> by launchStepEntityAttr
  val result: Result? by resultAttr

  @Serializable
  enum class Result { REPLACE_OTHER, CANCEL }

  companion object : EntityType<NoParallelRunEntity>(NoParallelRunEntity::class, ::NoParallelRunEntity) {
    val launchStepEntityAttr = requiredRef<LaunchStepEntity<*>>("launchStepEntity", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    val resultAttr = optionalValue("result", Result.serializer())
  }
}

/** A run.json document read by the v2 run; [configName] is its "name". */
data class RunJsonConfigurationsEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by documentAttr
  val configName: String? by configNameAttr

  companion object : EntityType<RunJsonConfigurationsEntity>(RunJsonConfigurationsEntity::class, ::RunJsonConfigurationsEntity) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    val configNameAttr = optionalValue("configName", String.serializer())
  }
}

/**
 * One configuration of a run.json document, as read: each part is either its value or why it
 * can't be read, so one bad part doesn't hide the others.
 */
data class RunJsonTaskEntity(override val eid: EID) : Entity {
  val owner: RunJsonConfigurationsEntity by ownerAttr
  val id: TaskDescriptor by idAttr
  val name: Either<String, TaskError> by nameAttr
  val type: Either<TaskTypeId, TaskError> by typeAttr
  /** The configuration object, without "name", "type" and "dependsOn". */
  val task: JsonObject by taskAttr
  val dependencies: Either<List<TaskDescriptor>, TaskError> by dependenciesAttr

  companion object : EntityType<RunJsonTaskEntity>(RunJsonTaskEntity::class, ::RunJsonTaskEntity) {
    val ownerAttr = requiredRef<RunJsonConfigurationsEntity>("owner", RefFlags.CASCADE_DELETE_BY)
    val idAttr = requiredValue("id", TaskDescriptor.serializer(), Indexing.UNIQUE)
    val nameAttr = requiredTransient<Either<String, TaskError>>("name")
    val typeAttr = requiredTransient<Either<TaskTypeId, TaskError>>("type")
    val taskAttr = requiredValue("task", JsonObject.serializer())
    val dependenciesAttr = requiredTransient<Either<List<TaskDescriptor>, TaskError>>("dependencies")
  }
}

/** Asks the clients to show the view [id] at [location] (JSON of the view type's location). */
data class SharedViewRequest(override val eid: EID) : Entity {
  val id: ViewTypeId<*> by idAttr
  val location: JsonElement by locationAttr

  companion object : EntityType<SharedViewRequest>(SharedViewRequest::class, ::SharedViewRequest) {
    val idAttr = requiredTransient<ViewTypeId<*>>("id")
    val locationAttr = requiredValue("location", JsonElement.serializer())
  }
}

/** The value of the launcher modifier [modifierId] in [params], serialized; null when it has none. */
@Suppress("UNCHECKED_CAST")
fun serializedModifier(params: TaskLauncherParams<*>, modifierId: String): SerializedValue? =
  params.modifier(modifierId)?.let { (modifier, value) -> SerializedValue.fromDeserializedValue(value, modifier.serializer as KSerializer<Any?>) }

/** The progress of the output, 0..1 or negative when unknown; null when nobody reports it. */
fun getProgress(state: PtyOutputStateEntity<*>): Float? = state.progress

/** The view type and the serialized location of the view that shows the output. */
@Suppress("UNCHECKED_CAST")
fun getViewLocation(state: PtyOutputStateEntity<*>): Pair<ViewTypeId<*>, SerializedValue> {
  val location = requireNotNull(state.viewLocation) { "$state has no view location" } as fleet.navigation.common.api.ViewLocation<Any?>
  val serializer = requireNotNull(state.viewLocationSerializer) { "$state has no view location serializer" } as KSerializer<Any?>
  return location.viewTypeId to SerializedValue.fromDeserializedValue(location.location, serializer)
}

/** [params] that also call [f] once launched. */
fun <L> withLaunchObserverImpl(params: TaskLauncherParams<L>, f: suspend () -> Unit): TaskLauncherParams<L> =
  params.copy(launchObservers = params.launchObservers + f)

/**
 * Reads the configurations of a run.json document into [owner]'s tasks: one task per
 * configuration, named "<document uid>/<name>"; tasks of configurations that are gone are deleted.
 * A "dependsOn" name is looked up in the same document first, then in every run.json document.
 */
fun ChangeScope.updateRunJsonTasks(owner: RunJsonConfigurationsEntity, configs: List<JsonObject>) {
  val byId = configs.mapIndexed { i, config ->
    TaskDescriptor("${owner.document.uid}/${config.string("name") ?: "#$i"}") to config
  }.toMap()
  com.jetbrains.rhizomedb.entities(RunJsonTaskEntity.ownerAttr, owner).filter { it.id !in byId }.forEach { delete(it) }
  val tasks = byId.map { (id, config) ->
    (com.jetbrains.rhizomedb.entity(RunJsonTaskEntity.idAttr, id) ?: new(RunJsonTaskEntity) {
      it[RunJsonTaskEntity.ownerAttr] = owner
      it[RunJsonTaskEntity.idAttr] = id
    }).also { task ->
      task[RunJsonTaskEntity.nameAttr] = config.string("name")?.let { Either.value(it) } ?: Either.error(TaskError.Message("The configuration has no name"))
      task[RunJsonTaskEntity.typeAttr] = config.string("type")?.let { Either.value(TaskTypeId(it)) } ?: Either.error(InternalTaskError.UnknownTaskType(null))
      task[RunJsonTaskEntity.taskAttr] = JsonObject(config - setOf("name", "type", "dependsOn"))
    } to config
  }
  for ((task, config) in tasks) {
    val names = (config["dependsOn"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
    task[RunJsonTaskEntity.dependenciesAttr] = names.fold(Either.value(emptyList<TaskDescriptor>()) as Either<List<TaskDescriptor>, TaskError>) { acc, name ->
      acc.flatMap { found ->
        val candidates = tasks.filter { (t, _) -> t.name.valueOrNull == name }.map { it.first }
                           .ifEmpty { RunJsonTaskEntity.all().filter { it.name.valueOrNull == name } }
        when (candidates.size) {
          0 -> InternalTaskError.UnknownTaskName(name).asEither()
          1 -> Either.value(found + candidates.single().id)
          else -> InternalTaskError.AmbiguousTaskName(name).asEither()
        }
      }
    }
  }
}
