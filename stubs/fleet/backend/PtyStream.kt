// Stand-in for the workspace server's run back end: the output of a process as a pty would report
// it. There is no real pty: the text the process writes is laid out on a screen of lines, lines
// that scroll off go to the history, and input is echoed as a terminal would.
package fleet.backend

import fleet.common.run.api.PtyCommand
import fleet.common.run.api.Screen
import fleet.common.run.api.StdinCommand
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.io.OutputStream

/** The commands of one pty output, and the process that now writes to it. */
internal class PtyStream {
  private val rows = 50
  private val commands = ArrayList<PtyCommand>()
  private val size = MutableStateFlow(0)
  private var clock = 0L
  private val lines = mutableListOf(StringBuilder())
  private var col = 0
  private var escape: StringBuilder? = null

  /** Where input goes: the stdin of the running process, null when none runs; lines sent meanwhile wait for the next one, as in a pty. */
  @Volatile
  var stdin: OutputStream? = null
    set(value) = synchronized(this) {
      field = value
      if (value != null) send(pending.toString().also { pending.clear() })
    }
  private val pending = StringBuilder()

  private fun send(lines: String) {
    val out = stdin
    if (out == null) pending.append(lines)
    else if (lines.isNotEmpty()) runCatching { out.write(lines.encodeToByteArray()); out.flush() }
  }

  private fun stamp(): Long = ++clock

  private fun add(batch: List<PtyCommand>) = synchronized(this) {
    commands.addAll(batch)
    size.value = commands.size
  }

  fun processLaunched() = synchronized(this) { add(listOf(PtyCommand.ProcessLaunched(stamp()))) }

  fun processTerminated(exitCode: Int) = synchronized(this) { add(listOf(PtyCommand.ProcessTerminated(exitCode, stamp()))) }

  /**
   * Lays [text] out on the screen; reports the lines that scrolled off, then the new screen. The
   * shell integration's marks (OSC 133;C;<command> and 133;D;<exit code>) become
   * ExecutionUnitBegin / ExecutionUnitComplete, after the screen as it was before them.
   */
  fun write(text: CharSequence) = synchronized(this) {
    val batch = ArrayList<PtyCommand>(2)
    for (c in text) {
      val mark = put(c)?.removePrefix("]133;")?.removeSuffix("\u0007")?.removeSuffix("\u001b\\") ?: continue
      val arg = mark.substringAfter(';', "")
      when (mark.substringBefore(';')) {
        "C" -> flush(batch).also { batch.add(PtyCommand.ExecutionUnitBegin(arg, stamp())) }
        "D" -> flush(batch).also { batch.add(PtyCommand.ExecutionUnitComplete(arg.toIntOrNull() ?: 0, stamp())) }
        "[?1049h", "[?1049l" -> flush(batch).also { alternate(mark == "[?1049h") }
      }
    }
    flush(batch)
    add(batch)
  }

  /** The main screen (lines, column) while a full-screen program shows the alternate one, which keeps no history. */
  private var mainScreen: Pair<List<StringBuilder>, Int>? = null

  private fun alternate(on: Boolean) {
    if (on == (mainScreen != null)) return
    val (restored, restoredCol) = mainScreen ?: (listOf(StringBuilder()) to 0)
    mainScreen = if (on) lines.toList() to col else null
    lines.clear()
    lines.addAll(restored)
    col = restoredCol
  }

  private fun flush(batch: MutableList<PtyCommand>) {
    if (lines.size > rows) {
      val scrolled = lines.subList(0, lines.size - rows)
      if (mainScreen == null) batch.add(PtyCommand.AppendHistory(scrolled.map { it.toString() }, stamp()))
      scrolled.clear()
    }
    val screenLines = lines.map { it.toString() }
    batch.add(PtyCommand.UpdateScreen(Screen(screenLines, col, lines.size - 1, maxOf(80, screenLines.maxOf { it.length }), rows, mainScreen != null), stamp()))
  }

  /** Puts [c] on the screen; gives the OSC sequence or alternate screen switch it ends, if any. */
  private fun put(c: Char): String? {
    val esc = escape
    if (esc != null) {
      // drops escape sequences: CSI (ESC [ ... final), OSC (ESC ] ... BEL) and two-character ones
      esc.append(c)
      val done = when (esc[0]) {
        '[' -> esc.length > 1 && c in '@'..'~'
        ']' -> c == '\u0007' || esc.endsWith("\u001b\\")
        else -> true
      }
      if (done) escape = null
      return esc.takeIf { done && (it[0] == ']' || it.startsWith("[?1049")) }?.toString()
    }
    val line = lines.last()
    when (c) {
      '\u001b' -> escape = StringBuilder()
      '\n' -> { lines.add(StringBuilder()); col = 0 }
      '\r' -> col = 0
      '\b' -> col = (col - 1).coerceAtLeast(0)
      '\t' -> repeat(8 - col % 8) { put(' ') }
      else -> if (c >= ' ') {
        if (col < line.length) line.setCharAt(col, c) else line.append(c)
        col++
      }
    }
    return null
  }

  /** The line being typed; like a terminal in canonical mode, it goes to the process on Enter. */
  private val typed = StringBuilder()

  /** Takes [input] as a terminal would: echoes it, edits the typed line (backspace, Ctrl+U), sends it on Enter. */
  fun input(input: StdinCommand) = synchronized(this) {
    val echo = StringBuilder()
    for (c in input.data.bytes.decodeToString()) when (c) {
      '\r', '\n' -> {
        typed.append('\n')
        echo.append('\n')
        send(typed.toString())
        typed.clear()
      }
      '\u007f', '\b' -> if (typed.isNotEmpty()) { typed.setLength(typed.length - 1); echo.append("\b \b") }
      '\u0015' -> { echo.append("\b \b".repeat(typed.length)); typed.clear() }
      '\u0004' -> runCatching { stdin?.close() }
      else -> if (c >= ' ') { typed.append(c); echo.append(c) }
    }
    if (echo.isNotEmpty()) write(echo)
  }

  /**
   * The commands after [lastTimestamp] (and the current screen), then each new batch, while
   * collected; [stdin] is written to the process meanwhile.
   */
  fun attach(stdinFlow: Flow<StdinCommand>, lastTimestamp: Long): Flow<List<PtyCommand>> = channelFlow {
    launch { stdinFlow.collect { input(it) } }
    var sent = 0
    val first = synchronized(this@PtyStream) {
      sent = commands.size
      val screen = commands.lastOrNull { it is PtyCommand.UpdateScreen }
      commands.filter { it !is PtyCommand.UpdateScreen && it.timestamp > lastTimestamp } + listOfNotNull(screen)
    }
    if (first.isNotEmpty()) send(first.sortedBy { it.timestamp })
    while (true) {
      size.first { it > sent }
      val batch = synchronized(this@PtyStream) { commands.subList(sent, commands.size).toList().also { sent = commands.size } }
      send(batch)
    }
  }
}
