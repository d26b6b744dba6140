/*
 * Looks up all provider context implementations registered for the in-file context and exposes
 * that lookup as a reusable query function.
 */
package fleet.frontend.run.impl.v2.view

import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.TaskProviderContextImplEntity

internal object InFileContextImpls : () -> Set<TaskProviderContextImplEntity> {
  override fun invoke(): Set<TaskProviderContextImplEntity> {
    // Queried anew on each call.
    return TaskProviderContextImplEntity.byContext(TaskProviderContext.IN_FILE)
  }
}

/** What registers the in-file contexts of all providers. */
internal val allProvidersQuery: () -> Set<TaskProviderContextImplEntity> = InFileContextImpls
