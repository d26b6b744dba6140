/*
 * Adds editor mutations, scheduled through a non-suspending attempt or a suspending call.
 */
package fleet.frontend.run.impl.pty.model

import andel.editor.MutableEditor

interface MutablePtyOutputStateView: PtyOutputStateView {
  fun tryScheduleEditorUpdate(f: (MutableEditor) -> Unit)
  suspend fun scheduleEditorUpdate(f: (MutableEditor) -> Unit)
}
