package fleet.frontend.run.impl.v2.provider

import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Service
import fleet.protocol.run.v2.RunTaskProviderApi

private class ProjectRootLookup(
  private val document: DocumentEntity,
  private val service: Service<RunTaskProviderApi>,
) : () -> SharedProjectRootEntity? {
  override fun invoke(): SharedProjectRootEntity? {
    // Looks the root up again on every invocation instead of caching the result.
    return findProjectRoot(document, service)
  }
}

/** The project root the document's tasks come from, if the back end of [service] serves one. */
internal fun inFileQueryBody(document: DocumentEntity, service: Service<RunTaskProviderApi>): SharedProjectRootEntity? =
  ProjectRootLookup(document, service)()
