package fleet.frontend.run.impl.terminal.blocks

import andel.rope.Rope
import andel.text.Text
import andel.text.charSequence
import fleet.api.exec.ShellMarker
import fleet.common.run.api.PtyCommand
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

/**
 * The command blocks of a terminal's text: [rope] splits [text] into blocks, each a prompt with the
 * command typed at it and its output, and the state of that command. The last block is open: it
 * takes the text that comes next. [unmatchedStates] are commands begun while the last block still
 * ran another one; the last [screenLength] chars of the text are the screen.
 */
class TerminalBlockStore(
  private val rope: Rope<TerminalBlockArray>,
  val text: Text,
  val unmatchedStates: PersistentList<ExecutionUnitState>,
  val screenLength: Int,
) {
  fun view(): TerminalBlockStoreView = mutableView()

  private fun mutableView() = TerminalBlockStoreViewImpl(
    rope.size(TerminalBlockMonoid.charCountMetric),
    rope.size(TerminalBlockMonoid.blockCountMetric),
    rope.size(TerminalBlockMonoid.executionUnitCountMetric),
    rope.cursor(Any()).asTerminalBlockCursor(),
  )

  /** The commands run so far, in order. */
  fun capturedUnits(): Sequence<CapturedExecutionUnit> {
    val view = view()
    return (0 until view.executionStateCount).asSequence().mapNotNull { capture(view, ExecutionUnitIndex(it)) }
  }

  fun capturedUnit(index: ExecutionUnitIndex): CapturedExecutionUnit? = capture(view(), index)

  private fun capture(view: TerminalBlockStoreView, index: ExecutionUnitIndex): CapturedExecutionUnit? {
    if (index.value !in 0 until view.executionStateCount) return null
    val blockIndex = view.blockWithExecutionState(index)
    val block = view.blockView(blockIndex)
    val state = block.relatedState ?: return null
    val blockText = text.view().charSequence().subSequence(view.blockStart(blockIndex), view.blockEnd(blockIndex))
    fun offsetOf(type: ShellMarker): Int? =
      block.markerIndexOf(type).takeIf { it != MarkerIndex.NOT_FOUND }?.let { block.blockMarker(it).offset }
    return CapturedExecutionUnit(state.command, blockText, state, offsetOf(ShellMarker.COMMAND), offsetOf(ShellMarker.OUTPUT))
  }

  /** The screen now shows [command]'s lines, and the whole text is [newText]. */
  fun update(command: PtyCommand.UpdateScreen, newText: Text): TerminalBlockStore {
    val view = mutableView()
    view.resize(newText.charCount.toInt())
    val screen = command.screen.lines.sumOf { it.length + 1 } - 1
    return view.terminalBlockStore(newText, unmatchedStates, screen.coerceIn(0, view.charCount))
  }

  /** [commands] moved lines from the screen to the history, whose first [charsRemovedFromHistory] chars went; the text is [newText]. */
  fun update(commands: List<PtyCommand.AppendHistory>, newText: Text, charsRemovedFromHistory: Int): TerminalBlockStore {
    val view = mutableView()
    view.deletePrefix(charsRemovedFromHistory)
    view.resize(newText.charCount.toInt())
    val moved = commands.sumOf { command -> command.lines.sumOf { it.length + 1 } }
    return view.terminalBlockStore(newText, unmatchedStates, (screenLength - moved).coerceIn(0, view.charCount))
  }

  /** The shell began [command]: the open block holds it, with its prompt, its command line and its output from the end of the text. */
  fun update(command: PtyCommand.ExecutionUnitBegin): TerminalBlockStore {
    val state = ExecutionUnitState(command.command)
    val view = mutableView()
    if (view.blockCount == 0) view.resize(view.charCount)
    val last = BlockIndex(view.blockCount - 1)
    val block = view.blockView(last)
    if (block.relatedState != null) return TerminalBlockStore(rope, text, unmatchedStates.add(state), screenLength)
    val blockText = text.view().charSequence().subSequence(view.blockStart(last), view.blockEnd(last))
    val commandOffset = command.command.trim().takeIf { it.isNotEmpty() }?.let { blockText.lastIndexOf(it) } ?: -1
    val markers = listOfNotNull(
      TerminalMarker.from(0, ShellMarker.PROMPT),
      commandOffset.takeIf { it >= 0 }?.let { TerminalMarker.from(it, ShellMarker.COMMAND) },
      TerminalMarker.from(block.charCount, ShellMarker.OUTPUT),
    ).toTypedArray()
    view.replaceBlocks(last, last + 1, terminalBlockArray { add(block.charCount, state, markers) })
    return view.terminalBlockStore(text, unmatchedStates, screenLength)
  }

  /** The shell finished the command it began last, with [command]'s exit code; the text that follows goes to a new block. */
  fun update(command: PtyCommand.ExecutionUnitComplete): TerminalBlockStore {
    if (unmatchedStates.isNotEmpty()) return TerminalBlockStore(rope, text, unmatchedStates.removeAt(unmatchedStates.lastIndex), screenLength)
    val view = mutableView()
    if (view.blockCount == 0) return this
    val last = BlockIndex(view.blockCount - 1)
    val state = view.blockView(last).relatedState
    if (state == null || state.isComplete) return this
    view.replaceExecutionState(last, state.copy(exitCode = command.exitCode))
    view.replaceBlocks(last + 1, last + 1, terminalBlockArray { add(0, null, emptyArray()) })
    return view.terminalBlockStore(text, unmatchedStates, screenLength)
  }

  companion object {
    fun empty(): TerminalBlockStore =
      TerminalBlockStore(TerminalBlockMonoid.ropeOf(listOf(TerminalBlockArray.EMPTY)), Text.fromString(""), persistentListOf(), 0)
  }
}

/** Fits the blocks to [newCount] chars: the last block takes what was added, and what lies past the end goes. */
private fun MutableTerminalBlockStoreView.resize(newCount: Int) {
  when {
    blockCount == 0 -> replaceBlocks(BlockIndex(0), BlockIndex(0), terminalBlockArray { add(newCount, null, emptyArray()) })
    newCount == charCount -> Unit
    newCount > charCount -> {
      val last = BlockIndex(blockCount - 1)
      val block = blockView(last)
      replaceBlocks(last, last + 1, terminalBlockArray { add(block.charCount + newCount - charCount, block.relatedState, block.blockMarkersArray()) })
    }
    else -> {
      val cut = blockIndexAtOffset(newCount)
      val block = blockView(cut)
      val length = newCount - blockStart(cut)
      val markers = block.blockMarkersArray().filter { it.offset <= length }.toTypedArray()
      replaceBlocks(cut, BlockIndex(blockCount), terminalBlockArray {
        add(length, block.relatedState, markers)
        // a finished command keeps its block: what comes next goes to a new one
        if (block.relatedState?.isComplete == true) add(0, null, emptyArray())
      })
    }
  }
}
