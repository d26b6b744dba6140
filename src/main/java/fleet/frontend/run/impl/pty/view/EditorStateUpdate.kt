/*
 * Writes an editor state back by copying the PtyOverlayInputState with only editorState replaced,
 * the inverse of EditorStateLens.
 */
package fleet.frontend.run.impl.pty.view

import andel.editor.SimpleEditorState

internal object EditorStateUpdate : Function2<PtyOverlayInputState, SimpleEditorState, PtyOverlayInputState> {
  override fun invoke(inputState: PtyOverlayInputState, editorState: SimpleEditorState) = inputState.copy(editorState = editorState)

}
