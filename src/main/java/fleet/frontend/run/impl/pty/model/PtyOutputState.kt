package fleet.frontend.run.impl.pty.model

import andel.editor.MutableEditor
import andel.editor.SimpleEditorState
import andel.lines.FixedWidthSoftWrapBuilder
import andel.tokens.Tokens
import fleet.frontend.run.impl.pty.ParsingTask
import fleet.frontend.run.impl.pty.PtyMarkup
import fleet.frontend.run.impl.terminal.blocks.TerminalBlockStore
import fleet.frontend.run.impl.terminal.blocks.TerminalBlockStoreView
import fleet.rpc.core.Blob
import fleet.util.logging.KLoggers
import kotlinx.collections.immutable.PersistentList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow

internal data class PtyOutputState private constructor(
  override val editorState: SimpleEditorState,
  override val linesView: PtyLines,
  override val lexemeStore: Tokens<PtyLexeme>,
  override val mode: PtyMode,
  override val width: Int,
  override val height: Int,
  val blockStoreImpl: TerminalBlockStore?,
  val launchedProcesses: LaunchedProcesses,
  val keyboardInput: Channel<Blob>,
  val parsingTasks: SendChannel<ParsingTask>?,
  val updateCommands: Channel<(MutableEditor) -> Unit>,
  val beeps: MutableSharedFlow<Unit>,
  // Pending promises that receive the parsing results.
  val parsingResults: PersistentList<CompletableDeferred<List<PtyMarkup>>>,
  val caret: PtyCaret,
  val commandTimestamp: Long,
  val historyEndOffset: Long,
  val historyAbsoluteLineShift: Long,
) : MutablePtyOutputStateView {
  /**
   * Builds a new view from blockStoreImpl on every access, and is null when there is no block
   * store.
   */
  override val blockStore: TerminalBlockStoreView?
    get() = blockStoreImpl?.view()

  override fun tryScheduleEditorUpdate(f: MutableEditor.() -> Unit) {
    // trySend never suspends; if the channel is full or closed, the update is dropped and the
    // failed result is ignored.
    updateCommands.trySend(f)
  }

  override suspend fun scheduleEditorUpdate(f: MutableEditor.() -> Unit) {
    // Suspends until the channel has room; fails if the channel is closed.
    updateCommands.send(f)
  }

  companion object {
    /**
     * An infinite soft-wrap width means lines are never soft-wrapped at any width.
     */
    val SoftWrapBuilder = FixedWidthSoftWrapBuilder(softWrapVw = Float.POSITIVE_INFINITY, avgCharMeasureVw = 6f, isRtl = false)
    internal val logger = KLoggers.logger(PtyOutputState::class)
  }
}
