/*
 * Registers a task provider in the database. A builder lambda first collects a priority and one
 * subscription factory per context. Then a TaskProviderEntity is created, plus one
 * TaskProviderContextImplEntity per collected context that links the provider, a shared context
 * entity and the factory. RebaseLocationInFileSerializer passes LocationInFile through rebase in
 * both directions and uses hardReset whenever rebase throws.
 */
package fleet.frontend.run.api.v2

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.LocationInFile
import fleet.common.util.hardReset
import fleet.common.util.rebase
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.v2.TaskProviderId
import fleet.util.async.Resource
import fleet.util.serialization.DataSerializer

/**
 * Reading and writing apply the same step, rebase with a hardReset fallback on any exception, so
 * both directions yield an adjusted location rather than failing.
 */
val RebaseLocationInFileSerializer = object :
  DataSerializer<LocationInFile, LocationInFile>(LocationInFile.serializer()) {
  override fun fromData(data: LocationInFile): LocationInFile =
    kotlin.runCatching {
      data.rebase()
    }.getOrElse {
      data.hardReset()
    }

  override fun toData(value: LocationInFile): LocationInFile =
    kotlin.runCatching {
      value.rebase()
    }.getOrElse {
      value.hardReset()
    }
}

/**
 * @param id the identifier for this task provider
 * @param provider marks how the registered task provider can be represented,
 * which context can it react to, and how to construct a [TasksSubscription]
 *
 */
@ContributionPoint
public fun ContributionScope.taskProvider(
    id: TaskProviderId,
    provider: TaskProviderBuilder.() -> Unit,
) {
  (this as ChangeScope).taskProvider(id, provider)
}

public fun ChangeScope.taskProvider(
  id: TaskProviderId,
  provider: TaskProviderBuilder.() -> Unit,
): TaskProviderEntity {
  // Keyed by context, so calling provides twice with the same context keeps only the later
  // factory.
  val contextProviders = mutableMapOf<TaskProviderContext<*>, (Any) -> Resource<TasksSubscription>>()
  val providerBuilder = object : TaskProviderBuilder {

    // Stays DEFAULT (0) unless the provider lambda assigns it.
    override var priority: Int = TaskProviderPriorities.DEFAULT

    override fun <T : Any> provides(
      context: TaskProviderContext<T>,
      provider: NoReceiverContext.(T) -> Resource<TasksSubscription>
    ) {
      // The factory's type is erased to Any so all contexts share one map; the cast holds only
      // when callers pass a value of the context's own T.
      contextProviders[context] = { e ->
        @Suppress("UNCHECKED_CAST")
        (provider as NoReceiverContext.(Any) -> Resource<TasksSubscription>)(NoReceiverContext, e)
      }
    }
  }
  // Must run before the entities are created, since it fills priority and contextProviders.
  providerBuilder.provider()
  val providerEntity = new(TaskProviderEntity) { e ->
    e.set(TaskProviderEntity.idAttr, id)
    e.set(TaskProviderEntity.priorityAttr, providerBuilder.priority)
  }
  // A context entity is reused when one already exists for this context and created only when it
  // is absent, so providers handling the same context point to one entity.
  contextProviders.forEach { (context, impl) ->
    val contextEntity = TaskProviderContextEntity.byContext(context)
                        ?: new(TaskProviderContextEntity) { e ->
                          e.set(TaskProviderContextEntity.contextIdAttr, context.id)
                          e.set(TaskProviderContextEntity.serializerAttr, context.serializer)
                        }
    new(TaskProviderContextImplEntity) { e ->
      e.set(TaskProviderContextImplEntity.providerAttr, providerEntity)
      e.set(TaskProviderContextImplEntity.contextAttr, contextEntity)
      e.set(TaskProviderContextImplEntity.implAttr, impl)
    }
  }
  return providerEntity
}
