package fleet.frontend.run.impl.v2.provider

import fleet.common.topology.Service
import fleet.common.topology.meta
import fleet.frontend.run.api.v2.taskProvider
import fleet.kernel.cascadeDelete
import fleet.kernel.change
import fleet.protocol.run.v2.RunTaskProviderApi
import fleet.protocol.run.v2.RunTaskProviderMeta
import kotlinx.coroutines.CoroutineScope

private fun rpcTaskProviderLambda(): suspend CoroutineScope.(service: Service<RunTaskProviderApi>) -> Unit = { service: Service<RunTaskProviderApi> ->
  change {
    // Requires service.meta to be RunTaskProviderMeta; any other meta makes this cast throw
    // ClassCastException.
    val entity = taskProvider(
      (service.meta as RunTaskProviderMeta).providerId
    ) {
      priority = (service.meta as RunTaskProviderMeta).priority
      // Both project and in-file tasks come from the same service.
      projectTaskProvider(service)
      inFileTaskProvider(service)
    }
    // The task provider entity is removed together with the service provider
    cascadeDelete(service.provider, entity)
  }
}
