// Stand-in for the terminal type-ahead (com.jediterm.core.typeahead): while the shell is slow to
// echo, typed characters are predicted into the terminal model, and the predictions are cleared
// when the shell's echo arrives.
package com.jediterm.core.typeahead

interface TypeAheadTerminalModel {
  fun insertCharacter(ch: Char, index: Int)
  fun removeCharacters(from: Int, count: Int)
  fun moveCursor(index: Int)
  fun forceRedraw()
  fun clearPredictions()
  fun lock()
  fun unlock()
  fun isUsingAlternateBuffer(): Boolean
  fun getCurrentLineWithCursor(): LineWithCursorX
  fun getTerminalWidth(): Int
  fun isTypeAheadEnabled(): Boolean
  /** In nanoseconds: predictions are shown only when the echo takes at least this long. */
  fun getLatencyThreshold(): Long
  fun getShellType(): ShellType

  class LineWithCursorX(lineText: StringBuffer, val cursorX: Int)

  enum class ShellType { Bash, Zsh, Fish, PowerShell, Cmd, Unknown }

  companion object {
    fun commandLineToShellType(commandLine: List<String>?): ShellType =
      when (commandLine?.firstOrNull()?.substringAfterLast('/')?.substringAfterLast('\\')?.lowercase()?.removeSuffix(".exe")) {
        "bash", "sh" -> ShellType.Bash
        "zsh" -> ShellType.Zsh
        "fish" -> ShellType.Fish
        "powershell", "pwsh" -> ShellType.PowerShell
        "cmd" -> ShellType.Cmd
        else -> ShellType.Unknown
      }
  }
}

/** Postpones an action; a new call replaces the pending one. */
interface Debouncer {
  fun call()
  fun terminateCall()
}

class TerminalTypeAheadManager(private val model: TypeAheadTerminalModel) {
  /** Called after each prediction, to clear predictions the shell never confirms. */
  var clearPredictionsDebouncer: Debouncer? = null
  private val predicted = StringBuilder()
  private var cursorX = 0
  private var typedAt = 0L
  private var latency = Long.MAX_VALUE

  /** A printable character was typed: show it at the cursor before the shell echoes it. */
  fun onTyped(ch: Char) {
    if (ch.isISOControl() || !model.isTypeAheadEnabled() || model.isUsingAlternateBuffer() || latency < model.getLatencyThreshold()) return
    model.lock()
    try {
      if (predicted.isEmpty()) {
        cursorX = model.getCurrentLineWithCursor().cursorX
        typedAt = System.nanoTime()
      }
      val x = cursorX + predicted.length
      if (x >= model.getTerminalWidth()) return
      model.insertCharacter(ch, x)
      model.moveCursor(x + 1)
      predicted.append(ch)
    }
    finally {
      model.unlock()
    }
    model.forceRedraw()
    clearPredictionsDebouncer?.call()
  }

  /** The shell's output arrived: its echo takes the place of the predictions. */
  fun onShellOutput() {
    if (predicted.isEmpty()) return
    latency = System.nanoTime() - typedAt
    predicted.clear()
    clearPredictionsDebouncer?.terminateCall()
    model.lock()
    try {
      model.clearPredictions()
    }
    finally {
      model.unlock()
    }
  }

  fun onResize() {
    predicted.clear()
    clearPredictionsDebouncer?.terminateCall()
  }

  companion object {
    /** In nanoseconds: how long a prediction waits for its echo. */
    const val MAX_TERMINAL_DELAY: Long = 1_000_000_000L
  }
}
