/*
 * A predicate that is true whenever a modifier set is present, an empty set included; the context
 * argument is unused.
 */
package fleet.frontend.run.impl.v2.view

import fleet.protocol.run.v2.TaskModifierKind
import noria.ClosureContext

private object ModifiersPresent : Function2<ClosureContext, Set<TaskModifierKind>?, Boolean> {

  override fun invoke(lens: ClosureContext, it: Set<TaskModifierKind>?): Boolean = it != null
}
