package fleet.frontend.run.impl.v2.view

import com.jetbrains.rhizomedb.entity
import fleet.frontend.run.api.v2.TaskProviderEntity
import fleet.protocol.run.v2.TaskProviderId

/**
 * Looks the provider up by id on each call; null when no entity has that id.
 */
internal class ProviderEntityLookup(private val providerId: String) : () -> TaskProviderEntity? {
  override fun invoke(): TaskProviderEntity? {
    return entity(TaskProviderEntity.idAttr, TaskProviderId(providerId))
  }
}

/** The provider of the id [providerId]; null when there is none. */
internal fun providerQuery(providerId: String): TaskProviderEntity? = ProviderEntityLookup(providerId)()
