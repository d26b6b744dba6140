/*
 * Fills a new RunProgressEntity as not canceled, with a one-element progress list holding the
 * given backend progress.
 */
package fleet.frontend.run.api

import com.jetbrains.rhizomedb.EntityBuilder
import fleet.api.BackendProgress
import fleet.common.GlobalProgressProvider

class RunProgressEntityBuilder(
  private val progress: BackendProgress,
) : EntityBuilder<RunProgressEntity> {
  override fun build(target: EntityBuilder.Target<RunProgressEntity>) {
    target[RunProgressEntity.canceledAttr] = false
    target[GlobalProgressProvider.progressesAttr] = listOf(progress)
  }
}
