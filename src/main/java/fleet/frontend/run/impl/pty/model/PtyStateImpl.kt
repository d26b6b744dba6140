/*
 * Holds the mutable state of one pty view: the output state, cursor, history and alternate-buffer
 * flag, plus type-ahead support built on them. The init block connects a type-ahead terminal model
 * to this object and a manager to that model. It also gives the manager a coroutine debouncer that
 * signals typeAheadDebounceChannel. clear() resets everything except the current soft-wrap
 * builder.
 */
package fleet.frontend.run.impl.pty.model

import andel.editor.SimpleEditorLayout
import andel.editor.SimpleEditorState
import andel.lines.LinesCache

import com.jediterm.core.typeahead.Debouncer
import com.jediterm.core.typeahead.TerminalTypeAheadManager

import fleet.frontend.run.impl.terminal.FleetTypeAheadTerminalModel

import kotlin.time.Duration.Companion.nanoseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

internal class PtyStateImpl(
  private val initialState: PtyOutputState,
  commandLine: String?,
  val coroutineScope: CoroutineScope,
) {
  var currentState = initialState
  var cursor: Coords = Coords(0, 0)
  var history: History = History()
  var useAlternateBuffer: Boolean = false

  val fleetTerminalModel: FleetTypeAheadTerminalModel
  /**
   * Holds up to 1024 signals; when it is full, the debouncer's send suspends.
   */
  val typeAheadDebounceChannel: Channel<Unit> = Channel(1024)
  val terminalTypeAheadManager: TerminalTypeAheadManager

  fun calcHistoryEndOffset(): Long {
    return currentState.editorState.calcHistoryEndOffset(history)
  }

  fun clear() {
    currentState = initialState.copy(
      editorState = initialState.editorState.copy(
        editorLayout = initialState.editorState.editorLayout.copy(
          linesCacheImpl = initialState.editorState.editorLayout.linesCacheImpl.copy(
            softWrapBuilder = currentState.editorState.editorLayout.linesCacheImpl.softWrapBuilder
          )
        )
      )
    )
    cursor = Coords(0, 0)
    history = History()
    useAlternateBuffer = false
    fleetTerminalModel.lastUpdateScreenCommand = null
    terminalTypeAheadManager.onResize()
  }

  init {
    // A null command line gives null parts, and two adjacent spaces yield an empty part.
    val commandLineParts: List<String>? = commandLine?.split(" ")
    // This receives this during init, when the fields declared above are already set.
    fleetTerminalModel = FleetTypeAheadTerminalModel(this, commandLineParts)
    terminalTypeAheadManager = TerminalTypeAheadManager(fleetTerminalModel)
    // Each call restarts the wait; the channel is signalled once the terminal delay has passed.
    terminalTypeAheadManager.clearPredictionsDebouncer = object : Debouncer {
      var debounceJob: Job? = null

      override fun call() {
        debounceJob?.cancel()
        debounceJob = coroutineScope.launch {
          // MAX_TERMINAL_DELAY is read as nanoseconds and truncated to whole milliseconds.
          delay(TerminalTypeAheadManager.MAX_TERMINAL_DELAY.nanoseconds.inWholeMilliseconds)
          typeAheadDebounceChannel.send(Unit)
        }
      }

      override fun terminateCall() {
        debounceJob?.cancel()
      }
    }
  }
}
