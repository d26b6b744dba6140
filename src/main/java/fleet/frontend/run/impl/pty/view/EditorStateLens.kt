/*
 * Reads the editor state out of a PtyOverlayInputState and ignores the closure context;
 * EditorStateUpdate does the reverse.
 */
package fleet.frontend.run.impl.pty.view

import andel.editor.SimpleEditorState
import noria.ClosureContext

internal object EditorStateLens : Function2<ClosureContext, PtyOverlayInputState, SimpleEditorState> {
  override fun invoke(context: ClosureContext, inputState: PtyOverlayInputState) = inputState.editorState

}
