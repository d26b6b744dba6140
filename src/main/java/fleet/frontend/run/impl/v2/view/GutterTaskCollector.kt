package fleet.frontend.run.impl.v2.view

import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.api.v2.internal.RunTasksResultDataKey
import fleet.frontend.run.impl.v2.provider.TaskProviderSessionEntity
import fleet.frontend.run.impl.v2.provider.tasksFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withTimeoutOrNull
import noria.model.ActionContext
import noria.ui.core.ActionContextCollector
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** The id of a model that the results of a session are patched into. */
internal data class Id(val name: String)

/** The model of the run buttons at the side of an editor. */
internal const val SidePanelId = "gutter"

/** Hands the task flow values emitted while a patch is applied to the collector of the caller. */
internal object GutterTaskCollector {
  private val collector = ThreadLocal<((RunTasksResult<*>) -> Unit)?>()

  fun <R> withTaskFlowCollector(onValue: (RunTasksResult<*>) -> Unit, body: () -> R): R {
    val previous = collector.get()
    collector.set(onValue)
    try {
      return body()
    }
    finally {
      collector.set(previous)
    }
  }

  fun emit(value: RunTasksResult<*>) {
    collector.get()?.invoke(value)
  }
}

/** The collector of the action context the tasks of the sessions started under it are evaluated in. */
internal class GutterActionContext(val collector: ActionContextCollector) : AbstractCoroutineContextElement(GutterActionContext) {
  companion object : CoroutineContext.Key<GutterActionContext>
}

/** The results of a session per model, and the results of its tasks flow not yet patched in. */
private class SessionModels(val patches: ReceiveChannel<RunTasksResult<*>>) {
  val results = ConcurrentHashMap<Id, RunTasksResult<*>>()
}

private val sessionModels = ConcurrentHashMap<TaskProviderSessionEntity, SessionModels>()

/**
 * Waits for the next result of the session's tasks (collected from the first call on, in the
 * caller's scope, for the action context of its [GutterActionContext]); after an empty one it waits
 * up to 5 s for the providers to start, and a newer result wins. Applied to a model, the patch makes
 * the result that model's and emits it to the task flow collector.
 */
internal suspend fun TaskProviderSessionEntity.awaitPatch(): (Id) -> Unit {
  val context = currentCoroutineContext()
  val models = sessionModels.computeIfAbsent(this) { session ->
    val actionContext = context[GutterActionContext]?.collector?.collectActionContext()
    SessionModels(CoroutineScope(context).produce(capacity = Channel.CONFLATED) {
      try {
        session.tasksFlow(actionContext).collect { send(it) }
      }
      finally {
        sessionModels.remove(session)
      }
    })
  }
  var result = models.patches.receive()
  if (result.tasks.isEmpty()) {
    withTimeoutOrNull(5000L) { awaitSessionStart(this@awaitPatch) }
    result = models.patches.tryReceive().getOrNull() ?: result
  }
  return { id ->
    models.results[id] = result
    GutterTaskCollector.emit(result)
  }
}

/** The latest result of the session in each model it was patched into. */
internal val TaskProviderSessionEntity.results: Collection<RunTasksResult<*>>
  get() = sessionModels[this]?.results?.values.orEmpty()

/** What a tasks result adds to an action context: the result, for the actions run from there. */
internal fun patchModel(result: RunTasksResult<*>): (ActionContext) -> Unit = { it.put(RunTasksResultDataKey, result) }
