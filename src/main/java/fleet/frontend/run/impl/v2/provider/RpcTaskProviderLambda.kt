package fleet.frontend.run.impl.v2.provider

import fleet.common.topology.Service
import fleet.common.topology.meta
import fleet.frontend.run.api.v2.taskProvider
import fleet.kernel.cascadeDelete
import fleet.kernel.change
import fleet.protocol.run.v2.RunTaskProviderApi
import fleet.protocol.run.v2.RunTaskProviderMeta
import kotlinx.coroutines.CoroutineScope
import fleet.common.topology.each
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.launchOnEach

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

/** A task provider for every back end that offers [RunTaskProviderApi], for as long as it offers it. */
fun ContributionScope.rpcTaskProvider() {
  worker("Run task providers of the back ends") {
    each(RunTaskProviderApi).launchOnEach(rpcTaskProviderLambda())
  }
}
