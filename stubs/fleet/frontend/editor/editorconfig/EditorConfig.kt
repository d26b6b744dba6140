// Stand-in for the host's .editorconfig support (fleet.frontend.editor.editorconfig): reads the
// .editorconfig files above a file (nearest last) and answers its indentation properties.
package fleet.frontend.editor.editorconfig

import fleet.api.FileAddress
import java.nio.file.Files
import java.nio.file.Path

/** The sections (glob to properties) of the .editorconfig files that apply to a folder, nearest last. */
class EditorConfig(val sections: List<Pair<Regex, Map<String, String>>>)

fun FileAddress.relatedEditorConfig(): EditorConfig? {
  val files = ArrayDeque<List<Pair<Regex, Map<String, String>>>>()
  var dir: Path? = runCatching { Path.of(path.joinToString()).parent }.getOrNull()
  while (dir != null) {
    val file = dir.resolve(".editorconfig")
    if (Files.isRegularFile(file)) {
      val (isRoot, sections) = parse(Files.readAllLines(file))
      files.addFirst(sections)
      if (isRoot) break
    }
    dir = dir.parent
  }
  return if (files.isEmpty()) null else EditorConfig(files.flatten())
}

private fun parse(lines: List<String>): Pair<Boolean, List<Pair<Regex, Map<String, String>>>> {
  var isRoot = false
  val sections = mutableListOf<Pair<Regex, MutableMap<String, String>>>()
  for (raw in lines) {
    val line = raw.trim()
    if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue
    if (line.startsWith("[") && line.endsWith("]")) sections.add(globToRegex(line.substring(1, line.length - 1)) to mutableMapOf())
    else {
      val key = line.substringBefore('=').trim().lowercase()
      val value = line.substringAfter('=', "").trim().lowercase()
      if (sections.isEmpty()) isRoot = isRoot || (key == "root" && value == "true") else sections.last().second[key] = value
    }
  }
  return isRoot to sections
}

/**
 * Unlike the EditorConfig standard, which also reads {n1..n2} number ranges and [!x] negation and
 * matches a glob containing a slash against the path below the .editorconfig folder, this stub
 * translates neither and matches globs against the file's name only.
 */
private fun globToRegex(glob: String): Regex = Regex(buildString {
  var i = 0
  while (i < glob.length) {
    when (val c = glob[i]) {
      '*' -> if (glob.startsWith("**", i)) { append(".*"); i++ } else append("[^/]*")
      '?' -> append("[^/]")
      '{' -> append("(")
      '}' -> append(")")
      ',' -> append("|")
      '[', ']' -> append(c)
      else -> append(Regex.escape(c.toString()))
    }
    i++
  }
})

private fun EditorConfig.property(file: FileAddress?, key: String): String? {
  val name = file?.path?.name ?: ""
  return sections.lastOrNull { (glob, props) -> key in props && glob.matches(name) }?.second?.get(key)
}

fun EditorConfig.isTabIndent(file: FileAddress?): Boolean = property(file, "indent_style") == "tab"

fun EditorConfig.tabWidth(file: FileAddress?): Int =
  property(file, "tab_width")?.toIntOrNull() ?: property(file, "indent_size")?.toIntOrNull() ?: 4

fun EditorConfig.indentSize(file: FileAddress?): Int? =
  property(file, "indent_size")?.let { if (it == "tab") tabWidth(file) else it.toIntOrNull() }
