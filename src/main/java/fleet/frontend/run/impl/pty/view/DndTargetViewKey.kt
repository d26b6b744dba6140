/*
 * An open-map key from a string to the drag-and-drop transfer state.
 */
package fleet.frontend.run.impl.pty.view

import fleet.util.openmap.Key

import noria.ui.input.pointer.DragAndDropTransferState

internal object DndTargetViewKey : Key<String, DragAndDropTransferState>
