package fleet.common.run.impl.config

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.resolveChild
import fleet.util.CancellationToken
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.nio.file.Path

/**
 * The top object of a run.json text, or null when the text is not a JSON object. Comments
 * (`//`, `/* */`) and trailing commas are allowed.
 */
fun readFleetJsonRunConfiguration(content: CharSequence, token: CancellationToken): JsonObject? {
  val text = StringBuilder(content.length)
  var i = 0
  var inString = false
  while (i < content.length) {
    if (i % 4096 == 0) token.checkCancelled()
    val c = content[i]
    val next = content.getOrNull(i + 1)
    when {
      inString -> {
        text.append(c)
        if (c == '\\' && next != null) { text.append(next); i++ }
        else if (c == '"') inString = false
      }
      c == '"' -> { inString = true; text.append(c) }
      c == '/' && next == '/' -> { while (i < content.length && content[i] != '\n') i++; continue }
      c == '/' && next == '*' -> { i += 2; while (i < content.length && !(content[i] == '*' && content.getOrNull(i + 1) == '/')) i++; i += 2; continue }
      c == ',' && content.nextNonBlank(i + 1).let { it == '}' || it == ']' } -> {}
      else -> text.append(c)
    }
    i++
  }
  return runCatching { Json.parseToJsonElement(text.toString()) as? JsonObject }.getOrNull()
}

private fun CharSequence.nextNonBlank(from: Int): Char? {
  var j = from
  while (j < length && this[j].isWhitespace()) j++
  return getOrNull(j)
}

internal fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** `path` as written in a configuration: absolute, `~/...` (the user home) or relative to [base]. */
private fun resolve(base: FileAddress, path: String): FileAddress = when {
  path == "~" || path.startsWith("~/") -> FileAddress(base.hostId, ProtocolPath(System.getProperty("user.home"))).resolveChild(path.drop(1))
  Path.of(path).isAbsolute -> FileAddress(base.hostId, ProtocolPath(Path.of(path).normalize().toString()))
  else -> base.resolveChild(path)
}

/** The "workingDir" of a configuration, relative to [projectDirectory]; [projectDirectory] itself when absent. */
fun JsonObject.taskWorkingDir(projectDirectory: FileAddress): FileAddress =
  string("workingDir")?.takeIf { it.isNotBlank() }?.let { resolve(projectDirectory, it) } ?: projectDirectory

/** The "environment" object of a configuration; values that are not JSON strings are written as JSON. */
fun JsonObject.taskEnvironment(): Map<String, String> =
  (this["environment"] as? JsonObject)?.mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull ?: v.toString() }.orEmpty()

/** The "environmentFile" of a configuration, relative to [workingDir]; null when absent. */
fun JsonObject.taskEnvFile(workingDir: FileAddress): FileAddress? =
  string("environmentFile")?.takeIf { it.isNotBlank() }?.let { resolve(workingDir, it) }
