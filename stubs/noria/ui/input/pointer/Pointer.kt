// Stand-in for the host's drag and drop (noria.ui.input.pointer).
package noria.ui.input.pointer

class DragAndDropTransferState
