// Stand-in for the host's JSON parser (fleet.language.json.parser): a tolerant parser that builds a
// syntax tree with offsets (objects, properties, arrays, strings, numbers, literals, whitespace),
// and the cursors over it.
package fleet.language.json.parser

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.SyntaxNode.Type
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/** Parses [text] into a FILE node; what doesn't parse becomes ERROR leaves. */
fun parseJson(text: CharSequence): SyntaxNode = JsonSyntaxParser(text).file()

val SyntaxNode.isWhiteSpace: Boolean get() = type == Type.WHITE_SPACE

val SyntaxNode.isJsonValue: Boolean
  get() = type == Type.OBJECT || type == Type.ARRAY || type == Type.STRING || type == Type.NUMBER || type == Type.LITERAL

class JsonObjectProperty(val node: SyntaxNode) {
  val keyNode: SyntaxNode get() = node.children.first()
  val valueNode: SyntaxNode?
    get() = node.children.dropWhile { it.type != Type.PUNCTUATION }.drop(1).firstOrNull { it.isJsonValue }
}

/** The decoded content of a string node; null for other nodes. */
fun asJsonString(node: SyntaxNode): String? {
  if (node.type != Type.STRING) return null
  return runCatching { (Json.parseToJsonElement(node.text) as JsonPrimitive).content }
    .getOrElse { node.text.removePrefix("\"").removeSuffix("\"") }
}

fun jsonArrayItemsCursor(node: SyntaxNode): Sequence<SyntaxNode> =
  if (node.type == Type.ARRAY) node.children.asSequence().filter { it.isJsonValue } else emptySequence()

fun jsonObjectPropertiesCursorOrNull(node: SyntaxNode): Sequence<JsonObjectProperty>? =
  if (node.type == Type.OBJECT) node.children.asSequence().filter { it.type == Type.PROPERTY }.map(::JsonObjectProperty) else null

private class JsonSyntaxParser(val s: CharSequence) {
  var i = 0

  fun file(): SyntaxNode {
    val kids = mutableListOf<SyntaxNode>()
    ws(kids)
    value()?.let { kids += it }
    ws(kids)
    if (i < s.length) { val st = i; i = s.length; kids += leaf(Type.ERROR, st) }
    return SyntaxNode(Type.FILE, 0, s.length, s, kids)
  }

  fun leaf(type: Type, start: Int) = SyntaxNode(type, start, i, s, emptyList())

  fun punct(): SyntaxNode { i++; return leaf(Type.PUNCTUATION, i - 1) }

  fun ws(out: MutableList<SyntaxNode>) {
    val st = i
    while (i < s.length && s[i].isWhitespace()) i++
    if (i > st) out += leaf(Type.WHITE_SPACE, st)
  }

  fun value(): SyntaxNode? {
    if (i >= s.length) return null
    val st = i
    val c = s[i]
    return when {
      c == '{' -> container(Type.OBJECT, '}') { property(it) }
      c == '[' -> container(Type.ARRAY, ']') { kids -> value()?.let { kids += it } }
      c == '"' -> {
        i++
        while (i < s.length && s[i] != '"' && s[i] != '\n') i += if (s[i] == '\\') 2 else 1
        i = minOf(i, s.length)
        if (i < s.length && s[i] == '"') i++
        leaf(Type.STRING, st)
      }
      c == '-' || c.isDigit() -> {
        while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
        leaf(Type.NUMBER, st)
      }
      c.isLetter() -> {
        while (i < s.length && s[i].isLetterOrDigit()) i++
        leaf(if (s.substring(st, i) in setOf("true", "false", "null")) Type.LITERAL else Type.ERROR, st)
      }
      else -> null
    }
  }

  fun container(type: Type, close: Char, item: (MutableList<SyntaxNode>) -> Unit): SyntaxNode {
    val st = i
    val kids = mutableListOf(punct())
    while (true) {
      ws(kids)
      if (i >= s.length) break
      val c = s[i]
      if (c == close) { kids += punct(); break }
      if (c == ']' || c == '}') break
      if (c == ',') { kids += punct(); continue }
      val before = i
      item(kids)
      if (i == before) { i++; kids += leaf(Type.ERROR, before) }
    }
    return SyntaxNode(type, st, i, s, kids)
  }

  fun property(out: MutableList<SyntaxNode>) {
    val st = i
    val kids = mutableListOf(value() ?: return)
    val save = i
    ws(kids)
    if (i < s.length && s[i] == ':') {
      kids += punct()
      ws(kids)
      value()?.let { kids += it }
    }
    else { i = save; kids.removeAll { it.isWhiteSpace } }
    out += SyntaxNode(Type.PROPERTY, st, i, s, kids)
  }
}
