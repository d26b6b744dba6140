/*
 * Holds one immutable snapshot of pty output: the editor document, the line and lexeme models,
 * mode, size, caret and history counters, plus channels and a flow for keyboard input, queued
 * editor updates and beeps. Editor changes are not applied here; they are queued as functions on
 * updateCommands for a consumer to run. The hyperlink component stored in the document and
 * parsingResults start as the same persistent list.
 */
package fleet.frontend.run.impl.pty.model

import andel.editor.CaretPosition
import andel.editor.Document
import andel.editor.DocumentComponents
import andel.editor.MutableEditor
import andel.editor.SimpleEditorLayout
import andel.editor.SimpleEditorState
import andel.editor.SimpleMultiCaretState
import andel.lines.FixedWidthSoftWrapBuilder
import andel.lines.LinesCache
import andel.text.Text
import andel.tokens.Tokens
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.frontend.run.impl.pty.ParsingTask
import fleet.frontend.run.impl.pty.PtyHyperlinkComponent
import fleet.frontend.run.impl.pty.PtyMarkup
import fleet.frontend.run.impl.terminal.TerminalTabEntity
import fleet.frontend.run.impl.terminal.blocks.TerminalBlockStore
import fleet.frontend.run.impl.terminal.blocks.TerminalBlockStoreView
import fleet.rpc.core.Blob
import fleet.util.logging.KLoggers
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.TreeMap

/**
 * Copies made with copy() reuse the same channels, flow and block store, so every snapshot taken
 * from one initial state feeds the same queues.
 */
data class PtyOutputState private constructor(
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
   * Builds a fresh view of blockStoreImpl on each read; null when the state belongs to something
   * other than a terminal tab.
   */
  override val blockStore: TerminalBlockStoreView?
    get() = blockStoreImpl?.view()

  /**
   * Never suspends: when the 1024-slot buffer is full or the channel is closed, the trySend result
   * is ignored and the update is silently dropped.
   */
  override fun tryScheduleEditorUpdate(f: MutableEditor.() -> Unit) {
    updateCommands.trySend(f)
  }

  /**
   * Suspends while the buffer is full, so callers wait for the consumer instead of losing the
   * update.
   */
  override suspend fun scheduleEditorUpdate(f: MutableEditor.() -> Unit) {
    updateCommands.send(f)
  }

  companion object {
    /**
     * An infinite soft-wrap width means no line is ever wrapped unless a finite width is set; 6f
     * is the assumed average character width.
     */
    val SoftWrapBuilder = FixedWidthSoftWrapBuilder(softWrapVw = Float.POSITIVE_INFINITY, avgCharMeasureVw = 6f, isRtl = false)
    internal val logger = KLoggers.logger(PtyOutputState::class)

    /** The state before any output: one empty line, with a block store for a terminal tab. */
    internal fun initial(lifetime: PtyOutputSubscriberEntity, softWrapEnabled: Boolean, parsingTasks: SendChannel<ParsingTask>?): PtyOutputState {
      // Starts with one pending deferred, and the same list is handed to parsingResults below.
      val hyperlinks = PtyHyperlinkComponent(persistentListOf(CompletableDeferred()))
      // Soft wrap starts at width 0, which the view's resizer replaces by its own width.
      val softWrapBuilder = if (softWrapEnabled) SoftWrapBuilder.copy(softWrapVw = 0f) else SoftWrapBuilder
      // Width, height, caret and history counters all start at zero; each channel buffers 1024
      // items and beeps keeps up to 16 extra emissions for slow collectors.
      return PtyOutputState(
        editorState = SimpleEditorState(Document(Text.fromString(""), DocumentComponents(mapOf(PtyHyperlinkComponent to hyperlinks))),
                                        SimpleMultiCaretState(CaretPosition(0L), 0f),
                                        SimpleEditorLayout(LinesCache(softWrapBuilder))),
        linesView = PtyLines.fromLineLengths(listOf(0)),
        lexemeStore = Tokens(emptyList()),
        mode = PtyMode.Default,
        width = 0,
        height = 0,
        blockStoreImpl = if (lifetime is TerminalTabEntity) TerminalBlockStore.empty() else null,
        launchedProcesses = LaunchedProcesses(TreeMap()),
        keyboardInput = Channel(1024),
        parsingTasks = parsingTasks,
        updateCommands = Channel(1024),
        beeps = MutableSharedFlow(extraBufferCapacity = 16),
        parsingResults = hyperlinks.lines,
        caret = PtyCaret.Default,
        commandTimestamp = 0L,
        historyEndOffset = 0L,
        historyAbsoluteLineShift = 0L,
      )
    }
  }
}

/** The state of a new subscription of [lifetime]; only the main buffer's state has [parsingTasks]. */
internal fun initPtyOutputState(lifetime: PtyOutputSubscriberEntity, softWrapEnabled: Boolean, parsingTasks: SendChannel<ParsingTask>?): PtyOutputState =
  PtyOutputState.initial(lifetime, softWrapEnabled, parsingTasks)
