// Stand-in for the host's text model (andel.text): an immutable string with lines split at '\n'; edits through Operations give a new Text.
package andel.text

import andel.operation.Op
import andel.operation.Operation
import kotlinx.serialization.Serializable

class Text private constructor(internal val chars: String) {
  // offsets where each line starts; a text of n '\n' has n + 1 lines
  internal val lineStarts: IntArray by lazy {
    val starts = ArrayList<Int>().apply { add(0) }
    chars.forEachIndexed { i, c -> if (c == '\n') starts.add(i + 1) }
    starts.toIntArray()
  }

  val charCount: Long get() = chars.length.toLong()
  val lineCount: LineNumber get() = LineNumber(lineStarts.size)

  fun view(): TextView = TextView(this)

  /** Applies [operation], whose ops must cover this text exactly. */
  fun edit(operation: Operation): Text {
    val sb = StringBuilder()
    var pos = 0
    for (op in operation.ops) {
      when (op) {
        is Op.Retain -> sb.append(chars, pos, pos + op.len.toInt())
        is Op.Replace -> {
          require(chars.regionMatches(pos, op.before, 0, op.before.length)) { "Operation does not match the text at $pos" }
          sb.append(op.after)
        }
      }
      pos += op.lenBefore.toInt()
    }
    require(pos == chars.length) { "Operation covers $pos chars of ${chars.length}" }
    return Text(sb.toString())
  }

  override fun equals(other: Any?): Boolean = other is Text && other.chars == chars
  override fun hashCode(): Int = chars.hashCode()
  override fun toString(): String = chars

  companion object {
    fun fromString(text: String): Text = Text(text)
  }
}

class TextView internal constructor(val text: Text) {
  val charCount: Int get() = text.chars.length

  /** The line holding [offset]; a '\n' belongs to the line it ends. */
  fun lineAt(offset: Int): LineNumber {
    val i = text.lineStarts.binarySearch(offset.coerceIn(0, charCount))
    return LineNumber(if (i >= 0) i else -i - 2)
  }

  fun lineStartOffset(line: LineNumber): Int = text.lineStarts[line.line]
}

/** The end of [line] before its '\n'. */
fun TextView.lineEndOffset(line: LineNumber): Long =
  if (line.line + 1 < text.lineStarts.size) text.lineStarts[line.line + 1] - 1L else charCount.toLong()

fun TextView.charSequence(): CharSequence = text.chars

fun TextView.textLines(): TextLines = TextLines(text)

fun TextView.textLine(line: LineNumber): TextLine = TextLines(text)[line.line]

fun TextView.textLineAtOffset(offset: Int): TextLine = textLine(lineAt(offset))

fun insertOperation(text: TextView, offset: Int, inserted: String): Operation =
  Operation(listOfNotNull(Op.retain(offset.toLong()), Op.Replace("", inserted), Op.retain((text.charCount - offset).toLong())))

fun deleteOperation(text: TextView, from: Int, to: Int): Operation =
  Operation(listOfNotNull(Op.retain(from.toLong()), Op.Replace(text.text.chars.substring(from, to), ""), Op.retain((text.charCount - to).toLong())))

@JvmInline
value class LineNumber(val line: Int) : Comparable<LineNumber> {
  override fun compareTo(other: LineNumber): Int = line.compareTo(other.line)
  operator fun compareTo(other: Int): Int = line.compareTo(other)
}

@get:JvmName("lineOfInt")
val Int.line: LineNumber get() = LineNumber(this)
val Long.line: LineNumber get() = LineNumber(toInt())

fun getLine(line: Int): LineNumber = LineNumber(line)

/** The lines of a text, one per '\n' plus the last. */
class TextLines(val text: Text) : AbstractList<TextLine>() {
  override val size: Int get() = text.lineStarts.size

  override fun get(index: Int): TextLine {
    val starts = text.lineStarts
    val from = starts[index]
    val to = if (index + 1 < starts.size) starts[index + 1] else text.chars.length
    val toExcl = if (index + 1 < starts.size) to - 1 else to
    return TextLine(text, index.toLong(), from.toLong(), toExcl.toLong(), to.toLong())
  }

  operator fun get(line: Long): TextLine = get(line.toInt())

  fun atCharOffset(offset: Long): TextLine = get(text.view().lineAt(offset.toInt()).line)
}

/** One line: [fromChar] until [toChar] with its '\n', until [toCharExcludingSeparator] without. */
class TextLine(val text: Text, val lineNumber: Long, val fromChar: Long, val toCharExcludingSeparator: Long, val toChar: Long) {
  fun asCharSequence(): CharSequence = text.chars.substring(fromChar.toInt(), toCharExcludingSeparator.toInt())

  /** Offsets relative to the line start. */
  fun subSequence(start: Long, end: Long): CharSequence = asCharSequence().subSequence(start.toInt(), end.toInt())

  override fun toString(): String = asCharSequence().toString()
}

/** The range [start, end) of offsets. */
@Serializable
data class TextRange(val start: Long, val end: Long) {
  constructor(start: Int, end: Int) : this(start.toLong(), end.toLong())
  constructor(range: IntRange) : this(range.first, range.last + 1)
}
