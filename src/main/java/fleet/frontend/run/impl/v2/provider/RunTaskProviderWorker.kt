/*
 * Runs workers that react to each session and lifetime entity in the database, and opens sessions
 * around caller code. withTaskProviderSession writes a session entity holding a provider query, a
 * context value and a one-slot channel. The session worker then links the session to provider
 * lifetimes until the caller's finally block sends on that channel. lifetimeManagingWorker deletes
 * a lifetime once no session has referenced it for three seconds. serveLifetime marks a lifetime
 * FAILED and deletes its provided tasks when its provider fails.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import com.jetbrains.rhizomedb.entities
import fleet.common.run.api.v2.TaskError
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.TaskProviderContextImplEntity
import fleet.frontend.run.api.v2.TaskProviderEntity
import fleet.kernel.change
import fleet.kernel.transactor
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.Query
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.lookup
import fleet.kernel.rete.map
import fleet.kernel.rete.mapNotNull
import fleet.kernel.rete.queryMany
import fleet.kernel.rete.queryOf
import fleet.kernel.rete.reductions
import fleet.protocol.run.v2.TaskDescriptor
import fleet.util.Either
import fleet.util.async.catching
import fleet.util.async.use
import fleet.util.serialization.defaultJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer

internal object RunTaskProviderWorker {
    val logger: KLogger = KLoggers.logger(RunTaskProviderWorker::class)
}

internal fun ContributionScope.runTaskProviderWorkers() {
  worker("Run task provider lifetime management worker") {
    // Each lifetime entity gets its own coroutine running its workers.
    each(SingleTaskProviderLifetimeEntity).launchOnEach { lifetime ->
      launchLifetimeWorkers(lifetime)
    }
  }
  worker("Run task provider session management worker") {
    each(TaskProviderSessionEntity).launchOnEach { session ->
      serveSession(session)
    }
  }
}

/**
 * Looks up the implementations registered for this context and opens a session over them.
 */
internal suspend fun <T : Any, R : Any> withTaskProviderSession(
  providerContext: TaskProviderContext<T>,
  contextValue: T,
  body: suspend CoroutineScope.(TaskProviderSessionEntity) -> R,
): R =
  queryMany { TaskProviderContextImplEntity.byContext(providerContext) }
    .withTaskProviderSessionImpl(providerContext, contextValue, body)

internal suspend fun <T : Any, R : Any> withTaskProviderSession(
  query: Query<TaskProviderEntity>,
  providerContext: TaskProviderContext<T>,
  contextValue: T,
  body: suspend CoroutineScope.(TaskProviderSessionEntity) -> R,
): R =
  query.mapNotNull {
    // Keeps the first implementation whose context id matches; providers with no match drop out of
    // the query.
    it.contextProviders.firstOrNull { cp -> cp.context.contextId == providerContext.id }
  }.withTaskProviderSessionImpl(providerContext, contextValue, body)

internal suspend fun <T : Any, R : Any> Query<TaskProviderContextImplEntity>.withTaskProviderSessionImpl(
  providerContext: TaskProviderContext<T>,
  contextValue: T,
  body: suspend CoroutineScope.(TaskProviderSessionEntity) -> R,
): R {
  // Capacity 1 lets the finally block's trySend succeed without suspending even if nobody is
  // receiving yet.
  val invalidationChannel = Channel<Unit>(1)
  try {
    var session: TaskProviderSessionEntity? = null
    // The session entity must be committed before body runs, so await waits until the transaction
    // is applied and session is set.
    transactor().changeAsync {
      session = new(TaskProviderSessionEntity) { e ->
        e[TaskProviderSessionEntity.contextProviderQueryAttr] = this@withTaskProviderSessionImpl
        e[TaskProviderSessionEntity.contextAttr] = providerContext
        e[TaskProviderSessionEntity.providerContextValueAttr] = contextValue
        e[TaskProviderSessionEntity.invalidationChannelAttr] = invalidationChannel
      }
    }.await()
    // coroutineScope makes every child coroutine of body finish before the finally block sends the
    // end signal.
    return coroutineScope {
      body(session!!)
    }
  }
  finally {
    // Signals the session worker that this session is over
    invalidationChannel.trySend(Unit)
  }
}

suspend fun serveSession(session: TaskProviderSessionEntity) {
  coroutineScope {
    launch {
      runSessionTasks(session)
    }
    // Runs the handler for each context provider the query yields, alongside the invalidation
    // watcher launched in the same scope.
    session.contextProviderQuery.collect { contextProvider ->
      contextProviderHandler(session, contextProvider)
    }
  }
}

// Round-trips the value through JSON; falls back to the original value on failure
fun <T> T.serialize(serializer: KSerializer<T>): T {
  // Any exception from encoding or decoding is swallowed and the receiver itself is returned, so
  // callers cannot tell whether they got a copy.
  return runCatching {
    defaultJson.decodeFromJsonElement(
      deserializer = serializer,
      element = defaultJson.encodeToJsonElement(serializer, this)
    )
  }.getOrElse { this }
}

suspend fun lifetimeManagingWorker(lifetime: SingleTaskProviderLifetimeEntity) {
  // Counts sessions referencing this lifetime: each added reference adds one and each removed one
  // subtracts one, so add, add, remove gives 1 and the lifetime is still in use.
  val inUse =
    queryOf(lifetime)
      .lookup(TaskProviderSessionEntity.lifetimesAttr)
      .reductions(0) { count, token -> if (token.added) count + 1 else count - 1 }
      .map { count -> count > 0 }
      .asValuesFlow()
      .debounce(3000)
      .distinctUntilChanged()
  
  inUse.collect {
    // Only a false that survived the debounce deletes the lifetime.
    if (!it) {
      change {
        delete(lifetime)
      }
    }
  }
}

suspend fun serveLifetime(lifetime: SingleTaskProviderLifetimeEntity) {
  // Starts empty and is passed to serveResource.
  val dependencyGraph = MutableStateFlow<Map<TaskDescriptor, Either<List<TaskDescriptor>, TaskError>>>(emptyMap())
  
  // Any failure while creating or serving the implementation ends up in onFailure below.
  catching {
    lifetime.provider.impl(lifetime.providerContextValue).use {
      serveResource(it, dependencyGraph, lifetime)
    }
  }.onFailure {
    RunTaskProviderWorker.logger.error(it) {
      "Lifetime of provider ${lifetime.provider.provider.id} in context ${lifetime.provider.context.contextId} " +
      "with value ${lifetime.providerContextValue} failed"
    }
    
    change {
      lifetime[SingleTaskProviderLifetimeEntity.lifetimeStatusAttr] =
        LifetimeStatus.FAILED
      // Deletes every task that points to this lifetime, so no task outlives the failed provider.
      val taskEntities = entities(ProvidedRunTaskEntity.providerLifetimeAttr, lifetime)
      for (taskEntity in taskEntities) {
        delete(taskEntity)
      }
    }
  }
}

/** Ends the session once its owner signals that it is over. */
private suspend fun CoroutineScope.runSessionTasks(session: TaskProviderSessionEntity) {
  watchSessionInvalidation(session)
}

/** Links the session to the lifetime of the context provider [contextProvider], made anew if none fits. */
private suspend fun CoroutineScope.contextProviderHandler(session: TaskProviderSessionEntity, contextProvider: TaskProviderContextImplEntity) {
  ensureSingleTaskProviderLifetime(session, contextProvider)
}
