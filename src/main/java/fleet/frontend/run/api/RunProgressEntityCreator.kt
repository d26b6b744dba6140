/*
 * Creates a RunProgressEntity in a change, filled by RunProgressEntityBuilder from the given
 * progress.
 */
package fleet.frontend.run.api

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.BackendProgress

class RunProgressEntityCreator(
  private val progress: BackendProgress,
) : (ChangeScope) -> RunProgressEntity by { change ->
  change.new(RunProgressEntity, RunProgressEntityBuilder(progress))
}
