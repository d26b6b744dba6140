package fleet.frontend.run.impl.v2.gotoPanel

import com.jetbrains.rhizomedb.entity
import fleet.frontend.run.api.v2.TaskProviderEntity
import fleet.frontend.run.impl.v2.provider.runJsonProviderId
import fleet.protocol.run.v2.TaskProviderId

// Looks up the task provider entity registered for run.json configurations.
internal object UserTasksProviderLookup: () -> TaskProviderEntity? {
  override fun invoke(): TaskProviderEntity? {
    // Null when no provider entity has this id; the handler reads it through queryNotNull.
    return entity(TaskProviderEntity.idAttr, TaskProviderId(runJsonProviderId))
  }
}
