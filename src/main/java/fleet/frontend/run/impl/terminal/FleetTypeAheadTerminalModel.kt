/*
 * Lets type-ahead predictions edit a PTY terminal's output state directly, changing both the
 * editor document and its lexeme token store, and undoes them by replaying the most recently
 * stored screen update. Each edit builds a new state from the current one and checks that text
 * length and token length still agree. Only a state that passes is stored, and a mismatch turns
 * type-ahead off for this model and raises a notification. Nothing is edited until
 * lastUpdateScreenCommand has been set, so a screen update must be stored before predictions take
 * effect.
 */
package fleet.frontend.run.impl.terminal

import andel.editor.mutate
import andel.text.charSequence
import andel.text.deleteOperation
import andel.text.insertOperation
import andel.text.line
import andel.text.textLine
import andel.tokens.Token2
import andel.tokens.Tokens
import andel.tokens.getTokenIndex
import andel.tokens.replaceTokensInRange

import com.jediterm.core.typeahead.TypeAheadTerminalModel
import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.run.api.PtyCommand
import fleet.common.run.impl.TextStyleOptions
import fleet.frontend.notifications.createErrorNotification
import fleet.frontend.run.impl.pty.model.Coords
import fleet.frontend.run.impl.pty.model.PtyLexeme
import fleet.frontend.run.impl.pty.model.PtyOutputState
import fleet.frontend.run.impl.pty.model.PtyStateImpl
import fleet.frontend.run.impl.pty.model.getCursorPositionByCoordinates
import fleet.frontend.run.impl.pty.model.getLineIndexByYCoordinate
import fleet.frontend.run.impl.pty.model.updatePtyState
import fleet.frontend.run.impl.pty.view.TerminalSettings
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.change
import fleet.kernel.saga
import fleet.navigation.common.api.PtyOutput
import fleet.util.UID
import fleet.util.logging.KLoggers

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.runBlocking

/**
 * The shell type is derived once from commandLine, which may be null, and never changes
 * afterwards.
 */
internal class FleetTypeAheadTerminalModel(private val ptyStateImpl: PtyStateImpl, commandLine: List<String>?) : TypeAheadTerminalModel {
  /**
   * The screen update that clearPredictions replays; while it is null, insertCharacter,
   * removeCharacters, moveCursor and clearPredictions all return without doing anything.
   */
  var lastUpdateScreenCommand: PtyCommand.UpdateScreen? = null

  private val myShellType = TypeAheadTerminalModel.commandLineToShellType(commandLine)

  /**
   * Set by validateState on the first length mismatch and never reset in this class, so
   * isTypeAheadEnabled returns false from then on.
   */
  private var isErrorOccurred = false

  companion object {
    private val logger = KLoggers.logger(FleetTypeAheadTerminalModel::class)
  }

  override fun insertCharacter(ch: Char, index: Int) {
    if (lastUpdateScreenCommand == null) {
      return
    }
    val oldState = ptyStateImpl.currentState
    val text = oldState.editorState.document.text
    // The column index is always taken on the cursor's current row and converted to a document
    // offset there.
    val offset = ptyStateImpl.getCursorPositionByCoordinates(text, Coords(index, ptyStateImpl.cursor.y))

    // A one-character DEFAULT token is inserted at the same offset, so the token store grows by
    // exactly the one inserted character and the lengths stay equal.
    val newState = oldState.copy(
      oldState.editorState.mutate {
        document.edit(insertOperation(document.text.view(), offset.offset.toInt(), ch.toString()))
      },
      lexemeStore = oldState.lexemeStore.replaceTokensInRange(
        offset.offset.toInt(), offset.offset.toInt(), listOf(
          Token2(1, PtyLexeme.DEFAULT, false, false)
        )
      )
    )
    // The error message is built lazily, only when validation fails; on failure the old state is
    // written back.
    if (validateState(newState) { fillErrorMessageTemplate("insertCharacter", oldState, newState, "`$ch`, $index") }) {
      ptyStateImpl.currentState = newState
    }
    else {
      ptyStateImpl.currentState = oldState
    }
  }

  override fun removeCharacters(from: Int, count: Int) {
    if (lastUpdateScreenCommand == null) {
      return
    }

    val oldState = ptyStateImpl.currentState
    val text = oldState.editorState.document.text
    // count is measured in characters from the resolved offset. For example, an offset of 40 with
    // count 2 removes offsets 40 to 42 from both the text and the tokens. removeRange throws if 42
    // exceeds the token store's charCount, and it does so before validation runs.
    val offset = ptyStateImpl.getCursorPositionByCoordinates(text, Coords(from, ptyStateImpl.cursor.y)).offset
    val newState = oldState.copy(
      oldState.editorState.mutate {
        document.edit(deleteOperation(document.text.view(), offset.toInt(), (offset + count).toInt()))
      },
      lexemeStore = oldState.lexemeStore.removeRange(offset, offset + count)
    )
    if (validateState(newState) { fillErrorMessageTemplate("removeCharacters", oldState, newState, "${from}, $count") }) {
      ptyStateImpl.currentState = newState
    }
    else {
      ptyStateImpl.currentState = oldState
    }
  }

  /**
   * Dumps both states with toDebugString, so the notification shows the text and token ranges
   * before and after the failed edit.
   */
  private fun fillErrorMessageTemplate(functionName: String, oldState: PtyOutputState, newState: PtyOutputState, parametersString: String): String {
    return """
    $functionName corrupted TerminalState!
    State before:
    ${oldState.toDebugString()}
    State after:
    ${newState.toDebugString()}
    Parameters: $parametersString
    """.trimIndent()
  }

  /**
   * Only the caret moves; the document and tokens are untouched, so no validation is needed.
   */
  override fun moveCursor(index: Int) {
    if (lastUpdateScreenCommand == null) {
      return
    }

    val text = ptyStateImpl.currentState.editorState.document.text
    val offset = ptyStateImpl.getCursorPositionByCoordinates(text, Coords(index, ptyStateImpl.cursor.y)).offset
    // vCol is relative to the line start. For example, offset 25 on a line starting at 20
    // gives vCol 5.
    val lineOffset = text.view().lineAt(offset.toInt()).let(text.view()::lineStartOffset)
    ptyStateImpl.currentState = ptyStateImpl.currentState.copy(
      caret = ptyStateImpl.currentState.caret.copy(offset = offset, vCol = (offset - lineOffset).toFloat()))
  }

  override fun forceRedraw() {}

  /**
   * Replays the stored update with a fresh PtyOutput id and no reflow, and blocks the calling
   * thread until it finishes, which overwrites any predicted edits.
   */
  override fun clearPredictions() {
    val updateScreenCommand = lastUpdateScreenCommand
    if (updateScreenCommand != null) {
      if (logger.isDebugEnabled) {
        logger.debug("Typeahead restore latest update  $updateScreenCommand")
      }
      runBlocking {
        updatePtyState(ptyStateImpl, PtyOutput(UID.random()), null, updateScreenCommand, shouldReflow = false)
      }
    }
  }

  /**
   * lock and unlock do nothing here.
   */
  override fun lock() {}

  override fun unlock() {}

  override fun isUsingAlternateBuffer(): Boolean {
    return ptyStateImpl.useAlternateBuffer
  }

  override fun getCurrentLineWithCursor(): TypeAheadTerminalModel.LineWithCursorX {
    // Predictions are cleared first, so the returned line comes from the replayed screen update
    // rather than from predicted edits.
    clearPredictions()

    val text = ptyStateImpl.currentState.editorState.document.text
    val yCoordinate = ptyStateImpl.cursor.y
    val lineIndex = ptyStateImpl.getLineIndexByYCoordinate(yCoordinate)
    // If the cursor's row has no document line yet, an empty buffer with cursor column 0 is
    // returned.
    if (text.lineCount <= lineIndex) {
      return TypeAheadTerminalModel.LineWithCursorX(StringBuffer(), 0)
    }
    val textLine = text.view().textLine(lineIndex.line)
    val lineBuffer = StringBuffer(textLine.asCharSequence())
    return TypeAheadTerminalModel.LineWithCursorX(lineBuffer, ptyStateImpl.cursor.x)
  }

  override fun getTerminalWidth(): Int {
    // Int.MAX_VALUE is reported regardless of the terminal's real width.
    return Int.MAX_VALUE
  }

  override fun isTypeAheadEnabled(): Boolean {
    return !isErrorOccurred && queryFrontendSettings(TerminalSettings.enableTypeAheadInTerminal)
  }

  override fun getLatencyThreshold(): Long {
    // The setting is read in milliseconds and returned in nanoseconds; for example, 100 ms becomes
    // 100,000,000.
    return queryFrontendSettings(terminalTypeAheadLatency).toDuration(DurationUnit.MILLISECONDS).inWholeNanoseconds
  }

  override fun getShellType(): TypeAheadTerminalModel.ShellType {
    return myShellType
  }

  private fun validateState(state: PtyOutputState, errorMessageProvider: () -> String): Boolean {
    // This is the invariant every edit must keep: the document's character count equals the token
    // store's character count.
    val isValid = state.editorState.document.text.charCount.toLong() == state.lexemeStore.charCount
    if (!isValid) {
      isErrorOccurred = true
      val errorMessage = errorMessageProvider()
      fireErrorNotification(errorMessage)
    }
    return isValid
  }

  private fun fireErrorNotification(errorMessage: String) {
    // Blocks until the saga, running in the PTY state's coroutine scope, has applied the
    // notification change.
    runBlocking {
      saga(ptyStateImpl.coroutineScope) {
        change {
          fireErrorNotificationChange(errorMessage)
        }
      }
    }
  }

  /**
   * Each token is rendered as a JSON-like entry with its type, start and end, placed after the
   * full text.
   */
  private fun PtyOutputState.toDebugString() : String {
    val text = this.editorState.document.text.view().charSequence()
    val lexemeStore = this.lexemeStore.view()
    val lexemeStoreString = (0 until lexemeStore.tokenCount).joinToString(",\n","[","]") {
      val token = it.getTokenIndex()
      val tokenType = lexemeStore.tokenType(token)
      val tokenStart = lexemeStore.tokenStart(token)
      val tokenEnd = lexemeStore.tokenEnd(token)
      """
          {
              "tokenType": "$tokenType",
              "tokenStart": "$tokenStart",
              "tokenEnd": "$tokenEnd"
          }
        """.trimIndent()
    }
    return """
    Text:
    $text
    Lexeme store:
    $lexemeStoreString
    """.trimIndent()
  }
}

/**
 * Drops the tokens covering [from, to) without inserting any. It requires 0 <= from <= to <=
 * charCount, and equal bounds remove nothing.
 */
internal fun Tokens<PtyLexeme>.removeRange(from: Long, to: Long): Tokens<PtyLexeme> {
  require(from in 0..to && to <= charCount)
  return replaceTokensInRange(from.toInt(), to.toInt(), emptyList())
}

/** Tells the user type-ahead broke the terminal's state and is now off: [message] says how. */
internal fun ChangeScope.fireErrorNotificationChange(message: String) {
  createErrorNotification("Terminal type-ahead was turned off after an error:\n$message", title = "Terminal")
}
