/*
 * Turns an action builder into the run-in-context presenter, passing it an empty set.
 */
package fleet.frontend.run.impl.v2

import fleet.frontend.run.api.v2.internal.runInContext
import noria.model.ActionBuilder
import noria.model.Presenter

object RunInContextBuilder : (ActionBuilder) -> Presenter {
  override operator fun invoke(action: ActionBuilder): Presenter = action.runInContext(setOf())
}
