/*
 * Zero-argument function object that always returns a null modifier set.
 */
package fleet.frontend.run.impl.v2.view

import fleet.protocol.run.v2.TaskModifierKind

internal object RunGutterShowPopupDefault : () -> Set<TaskModifierKind>? {
  override fun invoke(): Set<TaskModifierKind>? = null
}
