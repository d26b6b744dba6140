/*
 * Inside one database change, links a task provider session to a lifetime of the given provider.
 * It reuses a lifetime whose context value serializes equal to the session's, or creates one with
 * no task dependencies. A reused lifetime in a terminal status is reset to NOT_STARTED.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.getMany
import fleet.frontend.run.api.v2.TaskProviderContextImplEntity
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer

internal suspend fun CoroutineScope.ensureSingleTaskProviderLifetime(
  session: TaskProviderSessionEntity,
  contextProvider: TaskProviderContextImplEntity,
) {
  change {
    // A session removed before this change runs gets no lifetime.
    if (session.exists()) {
      @Suppress("UNCHECKED_CAST")
      val serializer = contextProvider.context.serializer as KSerializer<Any>
      // Reuse a lifetime of this provider whose serialized context value matches the session's one
      val lifetime = entities(SingleTaskProviderLifetimeEntity.providerAttr, contextProvider).firstOrNull {
        // Values are compared by their encoded form, so distinct objects with equal encodings
        // share one lifetime.
        it.providerContextValue.serialize(serializer) == session.providerContextValue.serialize(serializer)
      } ?: new(SingleTaskProviderLifetimeEntity) { e ->
        e[SingleTaskProviderLifetimeEntity.providerAttr] = contextProvider
        e[SingleTaskProviderLifetimeEntity.providerContextValueAttr] = session.providerContextValue
        e[SingleTaskProviderLifetimeEntity.taskDependenciesAttr] = emptyMap()
      }
      session[TaskProviderSessionEntity.lifetimesAttr] = session.getMany(TaskProviderSessionEntity.lifetimesAttr) + lifetime
      if (lifetime.lifetimeStatus.terminal) {
        lifetime[SingleTaskProviderLifetimeEntity.lifetimeStatusAttr] = LifetimeStatus.NOT_STARTED
      }
    }
  }
}
