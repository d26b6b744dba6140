// Stand-in for the host's syntax trees (fleet.com.jetbrains.lang.syntax): a node with its type, its
// offsets in the source text, its children and its parent.
package fleet.com.jetbrains.lang.syntax

class SyntaxNode(val type: Type, val start: Int, val end: Int, val source: CharSequence, val children: List<SyntaxNode>) {
  enum class Type { FILE, OBJECT, ARRAY, PROPERTY, STRING, NUMBER, LITERAL, PUNCTUATION, WHITE_SPACE, ERROR }

  var parent: SyntaxNode? = null
    private set
  val text: String get() = source.substring(start, end)

  init {
    children.forEach { it.parent = this }
  }

  override fun toString(): String = "$type[$start,$end)"
}

fun SyntaxNode.ancestors(includeSelf: Boolean = true): Sequence<SyntaxNode> =
  generateSequence(if (includeSelf) this else parent) { it.parent }

/** The leaf at [offset]; at the end of a leaf with nothing after it, that leaf. */
fun SyntaxNode.leafByOffset(offset: Long): SyntaxNode? {
  if (offset < start || offset > end) return null
  if (children.isEmpty()) return this
  val child = children.firstOrNull { offset >= it.start && offset < it.end } ?: children.lastOrNull { it.end.toLong() == offset }
  return child?.leafByOffset(offset)
}
