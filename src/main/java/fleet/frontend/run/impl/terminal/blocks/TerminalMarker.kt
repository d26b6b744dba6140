package fleet.frontend.run.impl.terminal.blocks

import fleet.api.exec.ShellMarker

/**
 * Represents an attributed offset in shell output.
 * The offset is kept in the upper bits of a single Int and the [ShellMarker] ordinal in the lowest two bits.
 */
@JvmInline
value class TerminalMarker internal constructor(private val int: Int) {
  val value: Int
    get() = int

  val offset: Int
    get() = int shr 2

  val type: ShellMarker
    get() = when(int and 0b11) {
      ShellMarker.PROMPT.ordinal -> ShellMarker.PROMPT
      ShellMarker.COMMAND.ordinal -> ShellMarker.COMMAND
      ShellMarker.RPROMPT.ordinal -> ShellMarker.RPROMPT
      else -> ShellMarker.OUTPUT
    }

  fun shift(offset: Int): TerminalMarker {
    // Shifting the offset left by two leaves the type bits unchanged.
    return TerminalMarker(int + (offset shl 2))
  }

  companion object {
    fun from(offset: Int, marker: ShellMarker): TerminalMarker {
      require(offset >= 0) { "Marker offset cannot be negative" }
      // Limits the offset so that offset shl 2 stays a positive Int; for example, offset 10 is
      // stored as 40 plus the ordinal.
      val maxOffset: Int = Integer.MAX_VALUE / 4
      require(offset < maxOffset) { "Marker offset cannot exceed $maxOffset: actual value is $offset" }
      return TerminalMarker(int = (offset shl 2) or marker.ordinal)
    }
  }
}
