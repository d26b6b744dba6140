/*
 * Turns the configurations in run.json documents into streams of task updates. runJsonTaskQuery
 * picks a document's configurations and, step by step, the configurations they depend on.
 * collectTaskSubscription expands the macros in each configuration and decodes it into a task and
 * modifiers through its type's serializers. It then sends the query's retractions and assertions
 * as batches on a channel. runJsonUpdates re-emits that channel as a flow, which runJsonProvider
 * serves for a whole document and for the one configuration at a file location.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.takeIfExists
import fleet.api.parent
import fleet.common.document.getLocationFileAddress
import fleet.common.run.impl.v2.InternalTaskError
import fleet.common.run.impl.v2.RunJsonTaskEntity
import fleet.common.run.impl.v2.asEither
import fleet.frontend.run.api.macro.MacroEvaluator
import fleet.frontend.run.api.macro.getMacroBinding
import fleet.frontend.run.api.v2.ProvidedTask
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.TaskModifierEntity
import fleet.frontend.run.api.v2.TaskTypeEntity
import fleet.frontend.run.api.v2.TaskUpdate
import fleet.frontend.run.api.v2.taskType
import fleet.frontend.run.impl.macro.expandJsonObject
import fleet.kernel.rete.Query
import fleet.kernel.rete.map
import fleet.kernel.rete.tokenSetsFlow
import fleet.protocol.run.v2.TaskModifier
import fleet.protocol.run.v2.TaskType
import fleet.util.Either
import fleet.util.async.catching
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonObject
import noria.windowManagement.extensions.windowManager
import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.frontend.run.api.v2.TasksSubscription
import fleet.frontend.run.api.v2.taskProvider
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.queryMany
import fleet.protocol.run.v2.TaskProviderId
import fleet.util.async.resourceOf
import fleet.util.serialization.defaultJson
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.launch
import fleet.common.run.impl.RunConfigDocumentEntity
import fleet.frontend.navigation.openTextDocument
import fleet.frontend.run.api.getRunJsonTaskDescriptorAtOffset
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.util.async.resource

private object RunJsonProvider {
    val logger: KLogger = KLoggers.logger(RunJsonProvider::class)
}

private suspend fun collectTaskSubscription(query: Query<Pair<RunJsonTaskEntity, Boolean>>, allUpdatesChannel: Channel<List<TaskUpdate>>) {
  // The window manager is read once and bound into the macro expansion of every configuration.
  val windowManager = windowManager()
  query
    .map { (taskEntity, isStandalone) ->
      val typeIdValue = taskEntity.type.valueOrNull
      // A missing or unregistered type leaves typeEntity null. Expansion is then skipped, the task
      // becomes UnknownTaskType, and no modifiers are decoded.
      val typeEntity = typeIdValue?.let { entity(TaskTypeEntity.idAttr, typeIdValue) }
      val modifierEntities = typeEntity?.let { entities(TaskModifierEntity.taskTypeIdAttr, typeEntity.id) } ?: emptySet()

      val rawTask: JsonObject = taskEntity.task
      val encodedTask = typeEntity?.let {
        val bindings = arrayOf(getMacroBinding(taskEntity.owner.document.getLocationFileAddress()),
                               getMacroBinding(typeEntity.id),
                               getMacroBinding(windowManager))
        val evaluator = MacroEvaluator(*bindings)
        evaluator.expandJsonObject(rawTask)
      } ?: rawTask

      val task = if (typeEntity == null) {
        InternalTaskError.UnknownTaskType(taskEntity.type.valueOrNull).asEither()
      }
      else {
        try {
          // kotlinx.serialization's SerializationException extends IllegalArgumentException, so a
          // malformed configuration becomes a FailedToDeserializeTask value and does not fail the
          // query.
          val task = json.decodeFromJsonElement(typeEntity.serializer, encodedTask)
          val taskType = typeEntity.taskType as TaskType<Any?>
          Either.value(Task.new(taskType, task))
        }
        catch (e: IllegalArgumentException) {
          InternalTaskError.FailedToDeserializeTask(encodedTask, e.message ?: "").asEither()
        }
      }

      // Every modifier registered for the type gets an entry, keyed by kind, serializer and mode.
      // A modifier that fails to decode is kept as an error value and is not dropped.
      val modifiers = buildMap {
        modifierEntities.forEach {
          val modifier = try {
            val modifier = json.decodeFromJsonElement(it.serializer, encodedTask)
            Either.value(modifier)
          }
          catch (e: IllegalArgumentException) {
            InternalTaskError.FailedToDeserializeTaskModifier(encodedTask, it.kind, e.message ?: "").asEither()
          }
          put(TaskModifier(it.kind, it.serializer, it.mode), modifier)
        }
      }
      IntermediateTask(taskEntity, taskEntity.id, task, isStandalone, modifiers, taskEntity.dependencies)
    }
    .tokenSetsFlow()
    .collect {
      // If building or sending a batch throws, the error is logged and a single Clear is sent in
      // place of that batch.
      catching {
        allUpdatesChannel.send(buildList {
          // Removals are listed before puts, so when a descriptor is both retracted and asserted
          // in one change, its Put comes last.
          it.retracted.forEach {
            val value = it.value
            add(TaskUpdate.Remove(value.descriptor))
          }

          it.asserted.forEach {
            val value = it.value
            val entity = value.entity
            // An assertion whose entity no longer exists is skipped, since its name and owner
            // cannot be read.
            if (!entity.exists()) return@forEach
            val owner = entity.owner
            add(TaskUpdate.Put(value.descriptor,
                               ProvidedTask(task = value.task,
                                            modifiers = value.modifiers,
                                            title = entity.name,
                                            dependencies = value.dependencies,
                                            contextBuilder = {
                                              // the task root is two levels above the configuration file
                                              owner.takeIfExists()?.let { entity ->
                                                entity.document
                                                  ?.getLocationFileAddress()
                                                  ?.parent()
                                                  ?.parent()
                                                  ?.also {
                                                    // This runs only when the context is built, and the
                                                    // owner is looked up again at that time. Example:
                                                    // for a file at /p/.fleet/run.json the root is /p.
                                                    // No taskRoot is set if the owner, its document or
                                                    // the address is gone.
                                                    this.put(RunContextKeys.taskRoot, it)
                                                  }
                                              }
                                            },
                                            isStandalone = value.standalone)))

          }
        })
      }.onFailure {
        RunJsonProvider.logger.error(it) { "Failed to load run configurations" }
        allUpdatesChannel.send(listOf(TaskUpdate.Clear))
      }
    }
}

/** Decodes a configuration into its task and modifiers; each of them reads only its own fields. */
private val json = defaultJson

/** The id of the task provider of the run.json configurations. */
const val runJsonProviderId: String = "fleet.run/run-json"

/** Provides the tasks of a run.json document, and at a place in one the task of the configuration there. */
fun ContributionScope.runJsonProvider() {
  taskProvider(TaskProviderId(runJsonProviderId)) {
    provides(runJsonContext) { configurations ->
      resourceOf(TasksSubscription(emptyMap(), runJsonUpdates(configurations)))
    }
    // If the lambda returns null, because there is no configurations entity or no configuration at
    // the rebased offset, the elvis answers with TasksSubscription.EMPTY.
    provides(TaskProviderContext.IN_FILE) { location ->
      resource { cc ->
        openTextDocument(location.file) { document ->
          val configurations = entity(RunJsonConfigurationsEntity.documentAttr, document) ?: return@openTextDocument null
          val name = entity(RunConfigDocumentEntity.documentAttr, document)
                       ?.let { getRunJsonTaskDescriptorAtOffset(it, getRebasedOffset(location)) }?.name ?: return@openTextDocument null
          // the configuration's task is known at once: the first batch of updates is the first result
          val updates = runJsonUpdates(configurations) { it.name.valueOrNull == name }.produceIn(this)
          try {
            // Only the Puts of the first batch form the initial task map. Later batches reach the
            // subscriber through the same channel as its flow.
            cc(TasksSubscription(updates.receive().filterIsInstance<TaskUpdate.Put>().associate { it.taskDescriptor to it.task }, updates.consumeAsFlow()))
          }
          finally {
            // Cancelling the channel when cc returns or throws stops the producer coroutine
            // started by produceIn.
            updates.cancel()
          }
        } ?: cc(TasksSubscription.EMPTY)
      }
    }
  }
}

/**
 * By default, isOwn accepts every configuration of the document.
 */
private fun runJsonUpdates(configurations: RunJsonConfigurationsEntity, isOwn: (RunJsonTaskEntity) -> Boolean = { true }): Flow<List<TaskUpdate>> = flow {
  // Unlimited capacity lets the query collector send without waiting for the flow's collector.
  val allUpdatesChannel = Channel<List<TaskUpdate>>(Channel.UNLIMITED)
  coroutineScope {
    // The collection runs beside emitAll within coroutineScope, so cancelling the flow's collector
    // also stops the collection. Nothing here closes the channel, so the flow runs until it is
    // cancelled.
    launch { collectTaskSubscription(runJsonTaskQuery(configurations, isOwn), allUpdatesChannel) }
    emitAll(allUpdatesChannel)
  }
}

/**
 * The configurations of the document that are [isOwn], standalone, and those of run.json documents
 * that they depend on, directly or not, to be run only as dependencies.
 */
private fun runJsonTaskQuery(configurations: RunJsonConfigurationsEntity, isOwn: (RunJsonTaskEntity) -> Boolean): Query<Pair<RunJsonTaskEntity, Boolean>> = queryMany {
  val own = entities(RunJsonTaskEntity.ownerAttr, configurations).filter(isOwn).toSet()
  val dependencies = LinkedHashSet<RunJsonTaskEntity>()
  var next = own.toList()
  // The walk goes breadth first. Each round keeps only configurations not seen before, so it ends
  // even with cycles. Example: if own A depends on B, and B depends on C and A, round one gives B,
  // round two gives C, and round three gives nothing. Ids with no entity are dropped.
  while (next.isNotEmpty()) {
    next = next.flatMap { it.dependencies.valueOrNull.orEmpty() }
      .mapNotNull { entity(RunJsonTaskEntity.idAttr, it) }
      .filter { it !in own && dependencies.add(it) }
  }
  own.map { it to true } + dependencies.map { it to false }
}
