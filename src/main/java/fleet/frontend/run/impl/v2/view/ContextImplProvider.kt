package fleet.frontend.run.impl.v2.view

import fleet.frontend.run.api.v2.TaskProviderContextImplEntity
import fleet.frontend.run.api.v2.TaskProviderEntity

/**
 * Maps a context implementation back to its provider entity.
 */
internal object ContextImplProvider : (TaskProviderContextImplEntity) -> TaskProviderEntity {
  override fun invoke(contextImpl: TaskProviderContextImplEntity) = contextImpl.provider
}

/** Maps an in-file context to the provider it belongs to. */
internal val providerMapper: (TaskProviderContextImplEntity) -> TaskProviderEntity = ContextImplProvider
