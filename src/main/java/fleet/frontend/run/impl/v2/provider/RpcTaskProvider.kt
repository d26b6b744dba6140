package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.api.LocationInFile
import fleet.api.SourcePosition
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.v2.TaskError
import fleet.common.run.impl.v2.InternalTaskError
import fleet.common.run.impl.v2.asEither
import fleet.common.services.DocumentServiceInfoEntity
import fleet.common.topology.Service
import fleet.common.util.hardReset
import fleet.common.util.rebase
import fleet.frontend.navigation.openTextDocument
import fleet.frontend.run.api.v2.ProvidedTask
import fleet.frontend.run.api.v2.RunContextBuilder
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.TaskModifierEntity
import fleet.frontend.run.api.v2.TaskProviderBuilder
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.TaskTypeEntity
import fleet.frontend.run.api.v2.TaskUpdate
import fleet.frontend.run.api.v2.TasksSubscription
import fleet.frontend.run.api.v2.taskType
import fleet.kernel.rete.Query
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.withMatch
import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.RpcTaskUpdate
import fleet.protocol.run.v2.RpcTasksSubscription
import fleet.protocol.run.v2.RunTaskDescriptor
import fleet.protocol.run.v2.RunTaskProviderApi
import fleet.protocol.run.v2.TaskModifier
import fleet.protocol.run.v2.TaskType
import fleet.rpc.client.durable
import fleet.util.Either
import fleet.util.async.Consumed
import fleet.util.async.catching
import fleet.util.async.resource
import fleet.util.serialization.defaultJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Serves the tasks of a project root from the back end of [service]. */
internal fun TaskProviderBuilder.projectTaskProvider(service: Service<RunTaskProviderApi>) {
  provides(TaskProviderContext.PROJECT) { projectRootId ->
    resource { cc -> ProjectTaskProviderLambda(projectRootId, service).invoke(this, cc) }
  }
}

/** Serves the tasks at a place in a document from the back end of [service]. */
internal fun TaskProviderBuilder.inFileTaskProvider(service: Service<RunTaskProviderApi>) {
  provides(TaskProviderContext.IN_FILE) { locationInFile ->
    resource { cc ->
      openTextDocument(locationInFile.file) { document -> inFileTaskSubscription(cc, service, locationInFile, document) }
    }
  }
}

/**
 * Subscribes through [rpcSubscriber] for the query's first project root, then anew whenever the
 * root changes; the parsed tasks carry the root in their run context.
 */
internal suspend fun Query<SharedProjectRootEntity?>.reliableReactiveTaskSubscription(
  cc: suspend (TasksSubscription) -> Consumed,
  rpcSubscriber: suspend (SharedProjectRootEntity?) -> RpcTasksSubscription?,
): Consumed {
  val contextBuilder: RunContextBuilder.(SharedProjectRootEntity?) -> Unit = { root -> ProjectRootContextSetter(root)(this) }
  val firstMatch = matchesFlow().first()
  val initialSubscription = withMatch(firstMatch) { root ->
    durable(initialSubscriptionLambda(rpcSubscriber, root))?.parse(initialContextUpdateLambda(contextBuilder, root))
  }.getOrNull() ?: TasksSubscription.EMPTY
  return cc(initialSubscription.copy(updates = channelFlow {
    withMatch(firstMatch, InFileUpdatesPump(initialSubscription, this))
    // the root may have changed since: each new one is subscribed to anew
    collectLatest(this@reliableReactiveTaskSubscription, reliableReactiveTaskSubscriptionLambda(rpcSubscriber, contextBuilder, this))
  }))
}

/** The project root of the document, among the roots the back end of [service] serves it in. */
internal fun findProjectRoot(document: DocumentEntity, service: Service<RunTaskProviderApi>): SharedProjectRootEntity? =
  entities(DocumentServiceInfoEntity.documentEntityAttr, document)
    .filter { it.apis[RunTaskProviderApi.apiName] == service.entity }
    .firstNotNullOfOrNull { info -> info.sharedProjectRootEntities.firstOrNull { taskQuery(it, service) } }

/** The offset of the location in its document's current text; 0 for a whole file. */
internal fun getRebasedOffset(locationInFile: LocationInFile): Long =
  (catching { locationInFile.rebase() }.getOrElse { locationInFile.hardReset() } as? SourcePosition)?.offset ?: 0L

/** The update as a task update, its task decoded with the task types and modifiers registered here. */
fun RpcTaskUpdate.parse(context: RunContextBuilder.() -> Unit): TaskUpdate = when (this) {
  is RpcTaskUpdate.Put -> TaskUpdate.Put(taskDescriptor, task.parse(context))
  is RpcTaskUpdate.Remove -> TaskUpdate.Remove(taskDescriptor)
  RpcTaskUpdate.Clear -> TaskUpdate.Clear
}

/** Puts of the tasks. */
fun List<RunTaskDescriptor>.parse(context: RunContextBuilder.() -> Unit): List<TaskUpdate> =
  map { TaskUpdate.Put(it.descriptor, it.task.parse(context)) }

fun RpcTasksSubscription.parse(context: RunContextBuilder.() -> Unit): TasksSubscription =
  TasksSubscription(initial.associate { it.descriptor to it.task.parse(context) }, updates.map { it.map { update -> update.parse(context) } })

/** The subscription as batches of updates: its tasks replace the earlier ones, then its changes follow. No subscription clears the tasks. */
fun RpcTasksSubscription?.asUpdatesFlow(context: RunContextBuilder.() -> Unit): Flow<List<TaskUpdate>> =
  if (this == null) flowOf(listOf(TaskUpdate.Clear))
  else flow {
    emit(listOf(TaskUpdate.Clear) + initial.parse(context))
    emitAll(updates.map { it.map { update -> update.parse(context) } })
  }

@Suppress("UNCHECKED_CAST")
private fun RpcTask.parse(context: RunContextBuilder.() -> Unit): ProvidedTask {
  val typeEntity = entity(TaskTypeEntity.idAttr, type)
  val decoded = if (typeEntity == null) {
    InternalTaskError.UnknownTaskType(type).asEither()
  }
  else {
    try {
      Either.value(Task.new(typeEntity.taskType as TaskType<Any?>, defaultJson.decodeFromJsonElement(typeEntity.serializer, task)))
    }
    catch (e: IllegalArgumentException) {
      InternalTaskError.FailedToDeserializeTask(task, e.message ?: "").asEither()
    }
  }
  // Each modifier of the type is decoded from the same object; a failure stays that modifier's.
  val modifiers = typeEntity?.let { entities(TaskModifierEntity.taskTypeIdAttr, it.id) }.orEmpty().associate {
    val modifier: Either<Any?, TaskError> = try {
      Either.value(defaultJson.decodeFromJsonElement(it.serializer, task))
    }
    catch (e: IllegalArgumentException) {
      InternalTaskError.FailedToDeserializeTaskModifier(task, it.kind, e.message ?: "").asEither()
    }
    TaskModifier(it.kind, it.serializer, it.mode) to modifier
  }
  // a back end's task runs in its project root, unless its context names another task root
  val taskContext: RunContextBuilder.() -> Unit = {
    context()
    if (get(RunContextKeys.taskRoot) == null) get(RunContextKeys.projectRoot)?.let { put(RunContextKeys.taskRoot, it.fileAddress) }
  }
  return ProvidedTask(decoded, modifiers, Either.value(title), Either.value(dependencies), taskContext, isStandalone)
}
