// Stand-in for the host's token store (andel.tokens): consecutive tokens with lengths and types (lexemes) covering a text.
package andel.tokens

/** A token of [length] chars of [type]. */
data class Token2<T>(val length: Int, val type: T, val restartable: Boolean, val modified: Boolean)

@JvmInline
value class TokenIndex(val index: Int)

fun Int.getTokenIndex(): TokenIndex = TokenIndex(this)

class Tokens<T>(val tokens: List<Token2<T>>) {
  // ends[i]: end offset of token i
  private val ends: IntArray = IntArray(tokens.size).also { e -> tokens.forEachIndexed { i, t -> e[i] = (if (i == 0) 0 else e[i - 1]) + t.length } }

  val charCount: Long get() = (ends.lastOrNull() ?: 0).toLong()
  val tokenCount: Int get() = tokens.size

  fun view(): Tokens<T> = this

  /** The token holding [offset]; at or past the end, the last one (-1 when there are none). */
  fun tokenIndexAtOffset(offset: Int): Int {
    var lo = 0
    var hi = tokens.size - 1
    while (lo < hi) {
      val mid = (lo + hi) / 2
      if (ends[mid] > offset) hi = mid else lo = mid + 1
    }
    return hi
  }

  fun tokenStart(index: TokenIndex): Int = ends[index.index] - tokens[index.index].length
  fun tokenEnd(index: TokenIndex): Int = ends[index.index]
  fun tokenType(index: TokenIndex): T = tokens[index.index].type

  override fun toString(): String = tokens.toString()
}

/** Puts [newTokens] in place of the chars [from, to); tokens cut by the range keep their outer parts. */
fun <T> Tokens<T>.replaceTokensInRange(from: Int, to: Int, newTokens: List<Token2<T>>): Tokens<T> {
  require(from in 0..to && to <= charCount) { "Bad range [$from, $to) of $charCount chars" }
  val head = ArrayList<Token2<T>>()
  val tail = ArrayList<Token2<T>>()
  var start = 0
  for (t in tokens) {
    val end = start + t.length
    if (start < from) head.add(t.copy(length = minOf(end, from) - start))
    if (end > to) tail.add(t.copy(length = end - maxOf(start, to)))
    start = end
  }
  return Tokens((head + newTokens + tail).filter { it.length > 0 })
}
