/*
 * Detects file references in terminal output lines with a regex that must hold a named `file`
 * group, marks them as links, and opens the referenced file when one is clicked.
 * produceMarkupForLine turns each match into a highlighted range, using the `ref` group if the
 * pattern has one and the whole match otherwise. onClick finds the match whose range equals the
 * clicked range, resolves its path and navigates to it, placing the caret from the `line` and
 * `column` groups. Rooted paths are tried under a workspace root prefix first, then on each host's
 * filesystem. Relative paths are searched in each workspace root's path index, and the companion
 * builds the path regex fragments that subclasses combine into their patterns.
 */
package fleet.frontend.run.api.pty

import andel.text.TextLine
import andel.text.TextRange

import com.jetbrains.rhizomedb.exists

import fleet.api.FileAddress
import fleet.api.PathSearchOpts
import fleet.api.PathSearchTargetKind
import fleet.api.ProtocolPath
import fleet.api.exists
import fleet.api.isWindows
import fleet.api.resolveChild
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.expandUserHome
import fleet.common.topology.Filesystem
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.localHost
import fleet.frontend.navigation.FileViewLocation
import fleet.frontend.navigation.NavigationCaretPosition
import fleet.frontend.navigation.fileViewId
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.navigationLocation
import fleet.frontend.util.bombedCharSequence
import fleet.frontend.util.waitForPathIndex
import fleet.kernel.waitForNotNull
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

import noria.NoriaContext
import noria.StateCell
import noria.model.Propagate
import noria.model.components.editor.TextAttributesKey
import noria.model.components.editor.editorScheme

import org.intellij.lang.annotations.Language

/**
 * Subclasses supply the pattern and may override preprocessFilePath to rewrite the captured path
 * before it is resolved.
 */
open class RegexpFileRefMarkupProcessor(
  @Language("RegExp") pattern: String,
  private val priority: Int = 10,
  protected val attributes: TextAttributesKey = editorScheme.alwaysVisibleLink
) : PtyMarkupProcessor {
  private val logger: KLogger by lazy { KLoggers.logger(RegexpFileRefMarkupProcessor::class) }
  protected val pattern: Regex by lazy { Regex(pattern) }

  init {
    require(pattern.contains("(?<file>"))
  }

  override fun produceMarkupForLine(line: TextLine): List<PtyMarkupData> =
    pattern.findAll(line.asCharSequence()).mapNotNull {
      refRange(it)?.let { refRange ->
        PtyMarkupData(
          textRange = refRange,
          attributes = attributes,
          priority = priority
        )
      }
    }.toList()


  override suspend fun onClick(popup: StateCell<((NoriaContext) -> Unit)?>, line: TextLine, targetRange: TextRange): Propagate {
    val match = pattern.findAll(line.asCharSequence().bombedCharSequence()).firstOrNull {
      // Uses the same refRange as produceMarkupForLine, so the clicked range lines up with exactly
      // one highlighted match.
      refRange(it) == targetRange
    } ?: return Propagate.CONTINUE

    // Only the first resolved address is opened; with none, CONTINUE hands the click to other
    // handlers.
    val fileAddress = findFileUnderRoots(match).firstOrNull() ?: return Propagate.CONTINUE
    val showOpts = ShowOpts(false, false, false, true, true, window = lastFocusedWindow())
    val line = groupIfExists(match, "line")?.toLongOrNull()
    // A missing or non-numeric column defaults to 1, but a non-numeric line gives null and no
    // caret position. For example, line "12" and column "5" become LineColumn(11, 4).
    val column = groupIfExists(match, "column")?.toLongOrNull() ?: 1L
    val caretPositions = if (line != null) {
      listOf(
        NavigationCaretPosition.LineColumn(line = line - 1L, column = column - 1L) // in our notation line and column starts from 0 :(
      )
    } else {
      null
    }
    val fileViewLocation = FileViewLocation(
      file = fileAddress.navigationLocation(),
      caretPositions = caretPositions
    )
    navigate(fileViewId, fileViewLocation, showOpts)
    return Propagate.STOP
  }

  internal suspend fun findFileUnderRoots(matcher: MatchResult): List<FileAddress> {
    // Null here means the `file` group did not take part in this match, which is logged and yields
    // no addresses.
    val filePath = matcher.groups["file"]?.value?.removePrefix(FILE_PROTOCOL) ?: run {
      logger.error {
        """
          No 'file' group found: 
          Pattern: ${pattern.pattern}
        """.trimIndent()
      }
      return emptyList()
    }

    val normalizedPath = preprocessFilePath(filePath)

    return resolveFilePathRoot(normalizedPath)
  }

  open protected suspend fun preprocessFilePath(filePath: String): String {
    return filePath
  }

  private suspend fun resolveFilePathRoot(filePath: String): List<FileAddress> {
    // a relative filePath like ./logo or ../logo is looked up under every workspace root

    return if (FILE_ROOT_REGEXP.matchesAt(filePath, 0)) {
      resolveAbsoluteFilePath(filePath)
    }
    else resolveRelativeFilePath(filePath)
  }

  /**
   * Strips leading "./" and "../" repeatedly, so "../../a/b" becomes "a/b"; inner segments are
   * left untouched.
   */
  private fun String.normalisedPath(): String {
    return when {
      this.startsWith("./") -> this.drop(2).normalisedPath()
      this.startsWith("../") -> this.drop(3).normalisedPath()
      else -> this
    }
  }

  private suspend fun resolveRelativeFilePath(filePath: String): List<FileAddress> {
    // Double backslashes are replaced before single ones; the reverse order would turn each "\\"
    // into "//".
    val normalisedPath = filePath.replace("\\\\", "/").replace("\\", "/").normalisedPath()

    return SharedWorkspaceRootEntity.all().flatMap { root ->
      val rootAddress = root.dirAddress
      // Suspends until the filesystem for the root's host can be looked up, since its OS decides
      // the slash style of the query.
      val fs = waitForNotNull { Filesystem.lookup(root.dirAddress.hostId) }
      val projectFind = root.waitForPathIndex()
      val normalisedPathWithOsSlashes = if (fs.os.isWindows) normalisedPath.replace("/", "\\") else normalisedPath
      // The path is split on spaces into non-empty query terms, and at most 10 files are returned
      // per root.
      projectFind.find.api.findFile(projectFind.projectRootId, normalisedPathWithOsSlashes.split(' ').filter { it.isNotEmpty() },
                                skipCount = 0,
                                maxCount = 10, // cap the number of found files
                                opts = PathSearchOpts(options = PathSearchTargetKind.OnlyFiles,
                                                      findHiddenFiles = false)
      ).paths.distinct()
        .filter {
          // Keeps only hits whose path ends with the requested components, so a loose index hit is
          // dropped unless its trailing segments match.
          it.endsWith(ProtocolPath.toComponents(normalisedPath))
        }
        .map { FileAddress(rootAddress.hostId, it) }
    }
  }

  private suspend fun resolveAbsoluteFilePath(filePath: String): List<FileAddress> {
    suspend fun takeFsFileAddress(fs: Filesystem, path: String): FileAddress? {
      // Expands a leading "~"; a failed expansion or a path missing on that filesystem gives null.
      val address = expandUserHome(fs, path).getOrNull() ?: return null
      return if (fs.exists(address.path)) address else null
    }

    // first we check if there is any workspace at all
    val roots = SharedWorkspaceRootEntity.all()
    if (roots.isEmpty()) {
      // if there is no workspace then we can go only under localhost
      val fs = localHost()?.fs ?: return emptyList()
      return takeFsFileAddress(fs, filePath)?.let { listOf(it) } ?: emptyList()
    }
    // check if there is any root which is a prefix for the filePath
    // and resolve under this root if there is any.
    if (!filePath.startsWith(USER_HOME_TILDA)) {  // paths under ~/ are not resolved against the roots
      val underAnyRoot = resolveAbsoluteFilePathUnderRoots(filePath, roots)
      if (underAnyRoot != null) return listOf(underAnyRoot)
    }

    // One attempt per distinct host, so two roots on the same host check the path only once.
    val rootsAddresses = roots.map { it.dirAddress }.distinctBy { it.hostId }
    // otherwise try the path on the filesystem of every distinct host
    return rootsAddresses.mapNotNull { fa ->
      Filesystem.lookup(fa.hostId)?.let { fs ->
        takeFsFileAddress(fs, filePath)
      }
    }
  }

  private fun resolveAbsoluteFilePathUnderRoots(filePath: String, roots: Set<SharedWorkspaceRootEntity>): FileAddress? {
    // The first root, in set order, that still exists and whose joinToString() path text prefixes
    // filePath is chosen.
    val root = roots.find { rootEntity ->
      rootEntity.exists() && filePath.startsWith(rootEntity.dirAddress.path.joinToString())
    } ?: return null
    val rootAddr = root.dirAddress
    // The text after that prefix is resolved as a child of the root.
    val relativePath = filePath.substring(rootAddr.path.joinToString().length)
    return rootAddr.resolveChild(relativePath)
  }

  internal fun refRange(match: MatchResult): TextRange? {
    return try {
      // Looking up a group name that the pattern does not declare throws IllegalArgumentException,
      // which falls back to the whole match. A declared `ref` group that did not take part gives
      // null, so that match gets no markup.
      match.groups["ref"]?.range
    }
    catch(e: IllegalArgumentException) {
      match.range
    }?.let { TextRange(it) }
  }

  /**
   * Returns null both when the pattern declares no such group and when the group did not take part
   * in the match.
   */
  internal fun groupIfExists(match: MatchResult, name: String): String? {
    return try {
      match.groups[name]?.value
    }
    catch (e: IllegalArgumentException) {
      null
    }
  }

  companion object {
    /**
     * Fragments that subclasses embed so onClick can read the `line` and `column` groups.
     */
    @Language("RegExp") const val LINE_PATTERN = "(?<line>\\d+)"
    @Language("RegExp") const val COLUMN_PATTERN = "(?<column>\\d+)"
    private const val USER_HOME_TILDA = "~"

    // characters that cannot occur inside a path segment
    private const val FORBIDDEN_SYMBOLS = ":;(){}\\[\\]\"'"
    /**
     * Also bans space and ". , ! ?" as a final character, so in "see /tmp/a.kt." the captured file
     * is "/tmp/a.kt".
     */
    private const val FORBIDDEN_SYMBOLS_AT_END = ":;(){}\\[\\]\"' .,!?"
    private const val FILE_PROTOCOL = "file://"
    @Language("RegExp")
    private const val FILE_PATH_DELIMITER = "(/|\\\\\\\\|\\\\)"
    @Language("RegExp")
    private const val FILE_ROOT_PATTERN = "(/|(\\p{Alpha}:|~)$FILE_PATH_DELIMITER)"
    private val FILE_ROOT_REGEXP = Regex(FILE_ROOT_PATTERN)

    /**
     * The WITHOUT_WS variants add a space to the forbidden symbols, so their paths stop at
     * whitespace, while these allow spaces inside segments.
     */
    val FILE_PATH_PATTERN =  "(?<file>${absoluteFilePathPattern(FORBIDDEN_SYMBOLS, FORBIDDEN_SYMBOLS_AT_END)})"
    val RELATIVE_FILE_PATH_PATTERN = "(?<file>${relativeFilePathPattern(FORBIDDEN_SYMBOLS, FORBIDDEN_SYMBOLS_AT_END)})"
    val FILE_PATH_WITHOUT_WS_PATTERN =  "(?<file>${absoluteFilePathPattern("$FORBIDDEN_SYMBOLS ", FORBIDDEN_SYMBOLS_AT_END)})"
    val RELATIVE_FILE_PATH_WITHOUT_WS_PATTERN = "(?<file>${relativeFilePathPattern("$FORBIDDEN_SYMBOLS ", FORBIDDEN_SYMBOLS_AT_END)})"
    /**
     * The last entry is either a segment followed by a delimiter, as for a directory, or a segment
     * whose final character is not forbidden at the end.
     */
    private fun lastPathEntry(forbiddenSymbols: String, forbiddenSymbolsAtEnd: String) = "([^/\\\\$forbiddenSymbols]+${FILE_PATH_DELIMITER}|[^/\\\\$forbiddenSymbols]*[^/\\\\$forbiddenSymbolsAtEnd])"
    private fun longPathWithoutRoot(forbiddenSymbols: String, forbiddenSymbolsAtEnd: String): String {
      val lastPathPart = lastPathEntry(forbiddenSymbols, forbiddenSymbolsAtEnd)
      // One or more segments joined by delimiters, then the last entry.
      return "[^/\\\\$forbiddenSymbols]+((/|\\\\\\\\|\\\\)[^/\\\\$forbiddenSymbols]+)*$FILE_PATH_DELIMITER$lastPathPart"
    }

    private fun relativeFilePathOnly(forbiddenSymbols: String,
                                     forbiddenSymbolsAtEnd: String): String {
      return "((file://)?(${longPathWithoutRoot(forbiddenSymbols, forbiddenSymbolsAtEnd)}|${lastPathEntry(forbiddenSymbols, forbiddenSymbolsAtEnd)}))"
    }

    fun absoluteFilePathPattern(forbiddenSymbols: String,
                                forbiddenSymbolsAtEnd: String,
                                matchUnixRoot: Boolean = true): String {
      val relativeFilePathOnly = relativeFilePathOnly(forbiddenSymbols, forbiddenSymbolsAtEnd)
      return if (matchUnixRoot) {
        "((file://)?$FILE_ROOT_PATTERN|file://)$relativeFilePathOnly?"
      }
      else {
        "file://$FILE_ROOT_PATTERN?$relativeFilePathOnly?|/$relativeFilePathOnly|(\\p{Alpha}:|~)$FILE_PATH_DELIMITER$relativeFilePathOnly?"
      }
    }

    private fun relativeFilePathPattern(forbiddenSymbols: String, forbiddenSymbolsAtEnd: String, matchUnixRoot: Boolean = true): String {
      // The absolute form is tried first, so a rooted path is not captured as a shorter relative
      // one.
      return "${absoluteFilePathPattern(forbiddenSymbols, forbiddenSymbolsAtEnd, matchUnixRoot)}|${relativeFilePathOnly(forbiddenSymbols, forbiddenSymbolsAtEnd)}"
    }
  }
}
