/*
 * Adds the project root to a run context builder when one is known; a null root leaves the builder
 * unchanged.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.fs.SharedProjectRootEntity
import fleet.frontend.run.api.v2.RunContextBuilder
import fleet.frontend.run.api.v2.RunContextKeys

class ProjectRootContextSetter(
  private val projectRoot: SharedProjectRootEntity?,
) : (RunContextBuilder) -> Unit {
  override fun invoke(builder: RunContextBuilder) {
    if (projectRoot != null) {
      builder.put(RunContextKeys.projectRoot, projectRoot)
    }
  }
}
