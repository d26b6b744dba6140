/*
 * Declares the sealed, read-only view of pty output: editor state, lines, lexemes, an optional
 * block store, mode, and width and height.
 */
package fleet.frontend.run.impl.pty.model

import andel.editor.SimpleEditorState
import andel.tokens.Tokens
import fleet.frontend.run.impl.terminal.blocks.TerminalBlockStoreView

sealed interface PtyOutputStateView {
  val editorState: SimpleEditorState
  val linesView: PtyLines
  val lexemeStore: Tokens<PtyLexeme>
  val blockStore: TerminalBlockStoreView?
  val mode: PtyMode
  val width: Int
  val height: Int
}
