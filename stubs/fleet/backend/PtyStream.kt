// Stand-in for the workspace server's run back end: the output of a process as a pty would report
// it. There is no real pty: the text the process writes is laid out on a screen of lines, with the
// styles its SGR sequences set, lines that scroll off go to the history, and input is echoed as a
// terminal would.
package fleet.backend

import fleet.common.run.api.PtyCommand
import fleet.common.run.api.Screen
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.StyleRun
import fleet.api.exec.PtyColor
import fleet.common.run.impl.TextStyleOptions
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
  private val lines = mutableListOf(Line())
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

  /** What Ctrl+C interrupts: the processes in the foreground of the running one. */
  @Volatile
  var foreground: () -> List<ProcessHandle> = { emptyList() }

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
  private var mainScreen: Pair<List<Line>, Int>? = null

  private fun alternate(on: Boolean) {
    if (on == (mainScreen != null)) return
    val (restored, restoredCol) = mainScreen ?: (listOf(Line()) to 0)
    mainScreen = if (on) lines.toList() to col else null
    lines.clear()
    lines.addAll(restored)
    col = restoredCol
  }

  private fun flush(batch: MutableList<PtyCommand>) {
    if (lines.size > rows) {
      val scrolled = lines.subList(0, lines.size - rows)
      if (mainScreen == null) batch.add(PtyCommand.AppendHistory(scrolled.map { it.toString() }, stamp(), scrolled.map { it.runs() }))
      scrolled.clear()
    }
    val screenLines = lines.map { it.toString() }
    batch.add(PtyCommand.UpdateScreen(Screen(screenLines, col, lines.size - 1, maxOf(80, screenLines.maxOf { it.length }), rows, mainScreen != null,
                                             lines.map { it.runs() }), stamp()))
  }

  /** The colours (null: the default ones) and options of a char. */
  private data class Style(val foreground: PtyColor? = null, val background: PtyColor? = null, val options: Int = 0)

  /** A line of the screen: its chars and the style of each. */
  private class Line {
    val text = StringBuilder()
    val styles = ArrayList<Style>()

    /** The runs of chars in the same style. */
    fun runs(): List<StyleRun> = ArrayList<StyleRun>().also { runs ->
      var start = 0
      for (i in 1..styles.size) if (i == styles.size || styles[i] != styles[start]) {
        styles[start].let { runs.add(StyleRun(i - start, it.foreground, it.background, TextStyleOptions(it.options))) }
        start = i
      }
    }

    override fun toString(): String = text.toString()
  }

  /** The style of what is written next. */
  private var style = Style()

  /**
   * Applies the SGR parameters [params] as a terminal emulator does: reset, bold, italic, underline,
   * inverse and their resets, the 16 palette colours, and the 256-colour and RGB forms; the palette
   * has theme colours for its first 16 entries only, so the others are handed on as RGB.
   */
  private fun sgr(params: String) {
    val p = params.split(';', ':').map { it.toIntOrNull() ?: 0 }
    var i = 0
    fun color(): PtyColor? = when (p.getOrNull(i + 1)) {
      5 -> p.getOrNull(i + 2)?.let { n -> i += 2; if (n < 16) PtyColor.Indexed(n) else rgb256(n) }
      2 -> if (p.size > i + 4) PtyColor.RGB(p[i + 2], p[i + 3], p[i + 4]).also { i += 4 } else null
      else -> null
    }
    fun options(set: Int, on: Boolean) { style = style.copy(options = if (on) style.options or set else style.options and set.inv()) }
    while (i < p.size) {
      when (val n = p[i]) {
        0 -> style = Style()
        1 -> options(TextStyleOptions.BOLD, true)
        3 -> options(TextStyleOptions.ITALIC, true)
        4 -> options(TextStyleOptions.UNDERLINE, true)
        7 -> options(TextStyleOptions.INVERSE, true)
        22 -> options(TextStyleOptions.BOLD, false)
        23 -> options(TextStyleOptions.ITALIC, false)
        24 -> options(TextStyleOptions.UNDERLINE, false)
        27 -> options(TextStyleOptions.INVERSE, false)
        in 30..37 -> style = style.copy(foreground = PtyColor.Indexed(n - 30))
        in 90..97 -> style = style.copy(foreground = PtyColor.Indexed(n - 90 + 8))
        38 -> style = style.copy(foreground = color())
        39 -> style = style.copy(foreground = null)
        in 40..47 -> style = style.copy(background = PtyColor.Indexed(n - 40))
        in 100..107 -> style = style.copy(background = PtyColor.Indexed(n - 100 + 8))
        48 -> style = style.copy(background = color())
        49 -> style = style.copy(background = null)
      }
      i++
    }
  }

  /** Colour [n] (16 to 255) of the 256-colour palette: a 6x6x6 cube, then 24 greys. */
  private fun rgb256(n: Int): PtyColor.RGB =
    if (n >= 232) (8 + (n - 232) * 10).let { PtyColor.RGB(it, it, it) }
    else listOf(36, 6, 1).map { (n - 16) / it % 6 }.map { if (it == 0) 0 else 55 + it * 40 }.let { (r, g, b) -> PtyColor.RGB(r, g, b) }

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
      if (done && esc[0] == '[' && c == 'm') sgr(esc.substring(1, esc.length - 1))
      return esc.takeIf { done && (it[0] == ']' || it.startsWith("[?1049")) }?.toString()
    }
    val line = lines.last()
    when (c) {
      '\u001b' -> escape = StringBuilder()
      '\n' -> { lines.add(Line()); col = 0 }
      '\r' -> col = 0
      '\b' -> col = (col - 1).coerceAtLeast(0)
      '\t' -> repeat(8 - col % 8) { put(' ') }
      else -> if (c >= ' ') {
        if (col < line.text.length) { line.text.setCharAt(col, c); line.styles[col] = style }
        else { line.text.append(c); line.styles.add(style) }
        col++
      }
    }
    return null
  }

  /** Drops the lines shown so far, as a clear of the output asks; the cursor's line stays. */
  fun clear() = synchronized(this) { lines.subList(0, lines.size - 1).clear() }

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
      '\u0003' -> {
        // as a pty does: the typed line goes, and what runs in the foreground gets SIGINT
        typed.clear()
        echo.append("^C\n")
        foreground().map { it.pid().toString() }.takeIf { it.isNotEmpty() }?.let { runCatching { ProcessBuilder(listOf("kill", "-INT") + it).start() } }
      }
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
