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
