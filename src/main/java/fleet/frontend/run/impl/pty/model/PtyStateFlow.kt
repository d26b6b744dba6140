package fleet.frontend.run.impl.pty.model

import andel.editor.SimpleEditorState
import andel.editor.mutate
import andel.text.Text
import andel.text.deleteOperation
import andel.text.insertOperation
import andel.text.line
import andel.text.textLines
import andel.tokens.Token2
import andel.tokens.replaceTokensInRange
import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.PtyCommand
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.StyleRun
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.common.run.impl.outputBufferLines
import fleet.frontend.run.impl.pty.ParsingTask
import fleet.frontend.run.impl.pty.PtyHyperlinkComponent
import fleet.frontend.run.impl.pty.view.ptyOwnerEntity
import fleet.frontend.run.impl.terminal.blocks.updateExecutionUnits
import fleet.frontend.settings.queryFrontendSettings
import com.jetbrains.rhizomedb.entity
import fleet.common.run.impl.terminal.TerminalMetaEntity
import fleet.frontend.run.impl.terminal.TerminalTabEntity
import fleet.kernel.waitForNotNull
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.navigation.common.api.PtyOutput
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.TreeMap

/**
 * Folds the command batches of [commands] into states, starting at [initial], and runs [body] with
 * the flow of them; the flow ends when [commands] is closed. What is typed into the states
 * ([PtyOutputState.keyboardInput]) goes to [stdin], their editor updates are applied, and the
 * output is cleared when the owner of [outputHolderEntity] records a clear.
 */
internal suspend fun <R> withPtyStateFlow(
  ptyOutput: PtyOutput,
  outputHolderEntity: PtyOutputSubscriberEntity,
  stdin: SendChannel<StdinCommand>,
  commands: ReceiveChannel<List<PtyCommand>>,
  initial: PtyOutputState,
  body: suspend (Flow<PtyOutputState>) -> R,
): R = body(channelFlow {
  // type-ahead knows a terminal's shell by the command line of its profile
  val commandLine = (outputHolderEntity as? TerminalTabEntity)?.let { tab ->
    waitForNotNull { entity(TerminalMetaEntity.ptyStateEntityAttr, tab.ptyOutputEntity) }.profile?.let { (listOf(it.program) + it.args).joinToString(" ") }
  }
  val ptyState = PtyStateImpl(initial, commandLine, this)
  val mutex = Mutex()
  var clearTimestamp = -1L
  suspend fun update(f: suspend () -> Unit) = mutex.withLock {
    f()
    send(ptyState.currentState)
  }
  launch {
    for (blob in initial.keyboardInput) {
      update { blob.bytes.decodeToString().forEach { ptyState.terminalTypeAheadManager.onTyped(it) } }
      stdin.send(StdinCommand(blob))
    }
  }
  launch {
    for (f in initial.updateCommands) update {
      ptyState.currentState = ptyState.currentState.copy(editorState = ptyState.currentState.editorState.mutate(f))
    }
  }
  launch {
    for (signal in ptyState.typeAheadDebounceChannel) update { ptyState.fleetTerminalModel.clearPredictions() }
  }
  launch {
    // Clear (see defaultClearPtyOutputAction) records the timestamp of the last command shown.
    query { outputHolderEntity.takeIf { it.exists() }?.let(::ptyOwnerEntity)?.clearTimestamp }.asValuesFlow().collect { timestamp ->
      if (timestamp != null && timestamp > clearTimestamp) update {
        clearTimestamp = timestamp
        ptyState.clear()
        ptyState.currentState.editorState.document.components[PtyHyperlinkComponent]?.lines = initial.parsingResults
      }
    }
  }
  for (batch in commands) update {
    // Commands up to a clear stay cleared, also when they are sent again after a reattach.
    batch.filter { it.timestamp > clearTimestamp }.forEach { command ->
      updatePtyState(ptyState, ptyOutput, outputHolderEntity, command, shouldReflow = true)
    }
  }
  coroutineContext.cancelChildren()
})

/**
 * Applies [command] to [ptyState]. The text is the history (lines that scrolled off the screen,
 * oldest first) followed by the screen; at most [outputBufferLines] history lines are kept.
 * [shouldReflow] is false when a screen is shown again (type-ahead restores the last one): it then
 * counts as no new output.
 */
internal suspend fun updatePtyState(
  ptyState: PtyStateImpl,
  ptyOutput: PtyOutput,
  outputHolderEntity: PtyOutputSubscriberEntity?,
  command: PtyCommand,
  shouldReflow: Boolean,
) {
  val history = ptyState.history
  when (command) {
    is PtyCommand.UpdateScreen -> {
      val screen = command.screen
      if (shouldReflow) ptyState.fleetTerminalModel.lastUpdateScreenCommand = command
      ptyState.useAlternateBuffer = screen.alternateBuffer
      val text = ptyState.currentState.editorState.document.text
      val screenStart = if (history.textLinesCount == 0) 0L else ptyState.calcHistoryEndOffset() + 1
      ptyState.replaceText(screenStart, text.charCount, screen.lines.joinToString("\n"))
      ptyState.styleLines(screenStart.toInt(), screen.lines, screen.styles)
      ptyState.cursor = Coords(screen.cursorX, screen.cursorY)
      val newText = ptyState.currentState.editorState.document.text
      val position = ptyState.getCursorPositionByCoordinates(newText, ptyState.cursor)
      ptyState.currentState = ptyState.currentState.let {
        it.copy(width = screen.width, height = screen.height,
                caret = it.caret.copy(offset = position.offset, vCol = position.vCol),
                blockStoreImpl = it.blockStoreImpl?.update(command, newText))
      }
      if (ptyState.currentState.blockStoreImpl != null) outputHolderEntity?.updateExecutionUnits(ptyOutput, newText, command)
      if (shouldReflow) ptyState.terminalTypeAheadManager.onShellOutput()
    }
    is PtyCommand.AppendHistory -> if (command.lines.isNotEmpty()) {
      val appended = command.lines.joinToString("\n")
      val appendedStart = if (history.textLinesCount == 0) {
        ptyState.replaceText(0, 0, appended + "\n")
        0
      }
      else {
        val historyEnd = ptyState.calcHistoryEndOffset()
        ptyState.replaceText(historyEnd, historyEnd, "\n" + appended)
        historyEnd.toInt() + 1
      }
      ptyState.styleLines(appendedStart, command.lines, command.styles)
      history.textLinesCount += command.lines.size
      history.ptyLinesCount += command.lines.size
      history.lastTextLineLength = command.lines.last().length.toLong()
      history.lastTextLineIsWrapped = false
      // The oldest lines go once the history holds more than the buffer keeps.
      val removedLines = (history.textLinesCount - queryFrontendSettings(outputBufferLines)).coerceAtLeast(0)
      val removedChars = if (removedLines == 0) 0 else {
        ptyState.currentState.editorState.document.text.view().lineStartOffset(removedLines.line).also {
          ptyState.replaceText(0, it.toLong(), "")
        }
      }
      history.textLinesCount -= removedLines
      history.ptyLinesCount -= removedLines
      val newText = ptyState.currentState.editorState.document.text
      ptyState.currentState = ptyState.currentState.let {
        it.copy(historyAbsoluteLineShift = it.historyAbsoluteLineShift + removedLines,
                blockStoreImpl = it.blockStoreImpl?.update(listOf(command), newText, removedChars))
      }
      if (ptyState.currentState.blockStoreImpl != null) outputHolderEntity?.updateExecutionUnits(ptyOutput, listOf(command), newText, removedChars)
    }
    is PtyCommand.ProcessLaunched -> ptyState.currentState = ptyState.currentState.let {
      it.copy(launchedProcesses = LaunchedProcesses(TreeMap(it.launchedProcesses.processes).apply { put(command.timestamp, command) }))
    }
    is PtyCommand.ExecutionUnitBegin -> ptyState.currentState = ptyState.currentState.let {
      it.copy(blockStoreImpl = it.blockStoreImpl?.update(command))
    }.also { if (it.blockStoreImpl != null) outputHolderEntity?.updateExecutionUnits(ptyOutput, command) }
    is PtyCommand.ExecutionUnitComplete -> ptyState.currentState = ptyState.currentState.let {
      it.copy(blockStoreImpl = it.blockStoreImpl?.update(command))
    }.also { if (it.blockStoreImpl != null) outputHolderEntity?.updateExecutionUnits(ptyOutput, command) }
    is PtyCommand.ProcessTerminated -> Unit
  }
  ptyState.currentState = ptyState.currentState.copy(
    commandTimestamp = maxOf(ptyState.currentState.commandTimestamp, command.timestamp),
    historyEndOffset = ptyState.calcHistoryEndOffset(),
  )
}

/**
 * Puts [newText] in place of the chars [from, to) of the output: the text, its lexemes, its line
 * lengths and its markup (the lines changed are sent for parsing).
 */
private suspend fun PtyStateImpl.replaceText(from: Long, to: Long, newText: String) {
  val state = currentState
  val old = state.editorState.document.text.view()
  val replaced = old.text.toString().substring(from.toInt(), to.toInt())
  // Only the part that differs is edited, so unchanged lines keep their markup.
  val prefix = replaced.commonPrefixWith(newText).length
  val suffix = replaced.substring(prefix).commonSuffixWith(newText.substring(prefix)).length
  val start = from.toInt() + prefix
  val end = to.toInt() - suffix
  val inserted = newText.substring(prefix, newText.length - suffix)
  if (start == end && inserted.isEmpty()) return
  val fromLine = old.lineAt(start)
  val toLine = old.lineAt(end)
  val editorState = state.editorState.mutate {
    if (start < end) document.edit(deleteOperation(document.text.view(), start, end))
    if (inserted.isNotEmpty()) document.edit(insertOperation(document.text.view(), start, inserted))
  }
  val text = editorState.document.text
  val view = text.view()
  val lastLine = view.lineAt(start + inserted.length)
  val lengths = (fromLine.line..lastLine.line).map { line ->
    (if (line + 1 < text.lineCount.line) view.lineStartOffset((line + 1).line) else view.charCount) - view.lineStartOffset(line.line)
  }
  val parsingResults = editorState.document.components[PtyHyperlinkComponent]?.lines ?: state.parsingResults
  currentState = state.copy(
    editorState = editorState,
    linesView = state.linesView.mutate { it.replaceLines(fromLine, (toLine.line + 1).line, lengths) },
    lexemeStore = state.lexemeStore.replaceTokensInRange(start, end, listOfNotNull(
      Token2(inserted.length, PtyLexeme.DEFAULT, false, false).takeIf { inserted.isNotEmpty() })),
    parsingResults = parsingResults,
  )
  state.parsingTasks?.send(ParsingTask(view.textLines(), fromLine.line.toLong(), lastLine.line.toLong(),
                                       parsingResults.subList(fromLine.line, lastLine.line + 1)))
}

/**
 * Gives [lines] (of the screen or the history), which the text holds from [start] on, a lexeme for
 * each of their style runs [styles]; the rest of a line and the line breaks are plain.
 */
private fun PtyStateImpl.styleLines(start: Int, lines: List<String>, styles: List<List<StyleRun>>) {
  val lexemes = lines.flatMapIndexed { i, line ->
    val runs = styles.getOrNull(i).orEmpty().map {
      Token2(it.length, PtyLexeme(it.foreground ?: PtyLexeme.DEFAULT.fgPtyColor, it.background ?: PtyLexeme.DEFAULT.bgPtyColor, it.options), false, false)
    }
    runs + Token2(line.length - runs.sumOf { it.length } + (if (i < lines.lastIndex) 1 else 0), PtyLexeme.DEFAULT, false, false)
  }.filter { it.length > 0 }
  currentState = currentState.let { it.copy(lexemeStore = it.lexemeStore.replaceTokensInRange(start, start + lexemes.sumOf { t -> t.length }, lexemes)) }
}

/** Where the history ends in the text: the end of its last line, before the line break; 0 without history. */
internal fun SimpleEditorState.calcHistoryEndOffset(history: History): Long =
  if (history.textLinesCount == 0) 0L
  else document.text.view().lineStartOffset((history.textLinesCount - 1).line) + history.lastTextLineLength

/** The place in [text] of the screen cell [coords]; a column past the end of its line stays at the line end. */
internal fun PtyStateImpl.getCursorPositionByCoordinates(text: Text, coords: Coords): CursorPosition {
  val view = text.view()
  val line = getLineIndexByYCoordinate(coords.y)
  if (line >= text.lineCount.line) return CursorPosition(text.charCount, coords.x.toFloat())
  val lineStart = view.lineStartOffset(line.line)
  val lineEnd = if (line + 1 < text.lineCount.line) view.lineStartOffset((line + 1).line) - 1 else view.charCount
  return CursorPosition(minOf(lineStart + coords.x, lineEnd).toLong(), coords.x.toFloat())
}

/** The line of the text that shows screen row [y]. */
internal fun PtyStateImpl.getLineIndexByYCoordinate(y: Int): Int = history.textLinesCount + y
