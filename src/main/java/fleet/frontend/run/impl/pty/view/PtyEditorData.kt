/*
 * Builds the editor data that renders pty output in an editor view, and maps per-line parse
 * results of that output into clickable markup. fillEditorData starts from a memoized base built
 * from the editor state, then overlays the pty caret, highlights, inlays, folds, theme patches, a
 * scroll command and a resize handler on every run. The viewport observer stored in meta is the
 * feedback path: each viewport change writes the visible offsets into a shared StateCell and
 * replaces the click hit-test function in an AtomicRef. The markup memo and the auto-scroll
 * decision both read those visible offsets. Auto-scroll also compares against the text stored in a
 * state cell on the previous run.
 */
package fleet.frontend.run.impl.pty.view

import andel.editor.CaretPosition
import andel.editor.EditorScrollCommand
import andel.editor.EditorScrollKind
import andel.editor.SimpleEditorState
import andel.editor.SimpleMultiCaretState
import andel.editor.SimpleMutableEditor
import andel.intervals.Interval
import andel.intervals.Intervals
import andel.lines.Fold
import andel.lines.Inlay
import andel.lines.Interline
import andel.lines.LinesLayout
import andel.lines.layoutLines
import andel.text.Text
import andel.text.TextLines
import andel.text.textLineAtOffset
import andel.text.textLines

import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import fleet.api.exec.CursorShape
import fleet.compose.theme.Theme
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.keys.textAttrs
import fleet.compose.theme.text.TextSpec
import fleet.compose.theme.theme
import fleet.frontend.editor.EditorLayoutFocusPlace
import fleet.frontend.FeatureFlags
import fleet.frontend.editor.EditorRenderingSettingsKeys
import fleet.frontend.editor.TextSearchSessionEntity
import fleet.frontend.getRenderer
import fleet.frontend.run.api.pty.PtyFoldableRegionsComponent
import fleet.frontend.run.impl.pty.PtyMarkup
import fleet.frontend.run.impl.pty.model.PtyOutputState
import fleet.frontend.run.impl.pty.model.PtyStateScrollAuthor
import fleet.frontend.run.impl.pty.model.VisibleOffsets
import fleet.frontend.run.impl.terminal.terminalCaretShape
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.ui.editor.EditorSettingsKey
import fleet.frontend.ui.editor.defaultSimpleEditorViewSettings
import fleet.multiplatform.shims.AtomicRef
import fleet.util.cancellationToken
import fleet.util.nextLongValue

import kotlinx.collections.immutable.PersistentList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job

import noria.Cell
import noria.NoriaContext
import noria.StateCell
import noria.memo
import noria.state
import noria.model.components.editor.EditorModel
import noria.model.components.editor.EditorPopup
import noria.model.components.editor.HoverableKind
import noria.model.components.editor.MarkupData
import noria.model.components.editor.RenderLineNumbers
import noria.model.components.editor.editorScheme
import noria.ui.components.editor.AlignSymbolsByGrid
import noria.ui.components.editor.CaretRenderers
import noria.ui.components.editor.CaretStyle
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.EditorScrollCommandTimestampKey
import noria.ui.components.editor.EditorViewport
import noria.ui.components.editor.EditorViewportObserverKey
import noria.ui.components.editor.InterlineHostKey
import noria.ui.components.editor.InterlineHostKeyEditorDataKey
import noria.ui.components.editor.LinesCacheResizer
import noria.ui.components.editor.MonospacedFontMetrics
import noria.ui.components.editor.PaintCurrentLine
import noria.ui.components.editor.editorData
import noria.ui.util.MeasureCache
import fleet.util.openmap.BoundedOpenMap
import andel.editor.Editor

/**
 * Records which document offsets the viewport currently shows, together with the text and the
 * author of the latest scroll, so the next recomposition knows where the user is.
 */
private fun updateVisibleLines(
  lines: TextLines,
  viewport: EditorViewport,
  ptyState: PtyOutputState,
  visibleOffsets: StateCell<VisibleOffsets>,
  latestScrollAuthor: Any,
) {
  // With no lines or no laid-out chunks the previous visible offsets are kept unchanged.
  if (lines.isEmpty() || viewport.textChunks.values.isEmpty()) return
  val startOffset = viewport.textChunks.values.first().start
  // The end is clamped to the pty document length, so it never points past the text that is held.
  val endOffset = viewport.textChunks.values.last().end.coerceAtMost(ptyState.editorState.document.text.charCount)
  visibleOffsets.update {
    VisibleOffsets(
      startOffset,
      endOffset,
      lines.text,
      latestScrollAuthor
    )
  }
}

/**
 * Turns finished per-line parse results for the lines covering from..to into document-absolute
 * markup intervals.
 */
fun convertParsingResultsToMarkup(from: Long, to: Long, lines: TextLines, parsingResults: PersistentList<CompletableDeferred<List<PtyMarkup>>>): Intervals<Long, MarkupData> {
  // An empty text, or the pair -1, -1, yields no markup.
  if (lines.text.charCount == 0L || (from == -1L && to == -1L)) return Intervals.empty()
  val lastOffset = lines.text.charCount - 1L
  // Both ends are clamped to the last character so atCharOffset gets a valid offset. With 100
  // characters and to = 150, the lookup uses offset 99.
  val fromLine = lines.atCharOffset(minOf(lastOffset, from)).lineNumber
  val toLine = lines.atCharOffset(minOf(lastOffset, to)).lineNumber
  val intervals = (fromLine..toLine).flatMap { lineIx ->
    val lineStartOffset = lines[lineIx].fromChar
    // parsingResults is indexed by line number, so it must hold an entry for every line up to
    // toLine.
    val result = parsingResults[lineIx.toInt()]
    // A pending or cancelled result contributes nothing. That line gets markup only on a later
    // call, after its result completes.
    if (result.isCompleted && !result.isCancelled) {
      result.getCompleted().map {
        // Ranges in a result are relative to their line. On a line starting at offset 40, a range
        // 3..8 becomes 43..48, and each interval gets a fresh id.
        Interval(
          nextLongValue(),
          lineStartOffset + it.data.textRange.start,
          lineStartOffset + it.data.textRange.end,
          false,
          false,
          HyperlinkWrapper(
            it.data,
            it.onClick
          )
        )
      }
    }
    else emptyList()
  }
  return Intervals.fromIntervals(intervals)
}

/**
 * Called on each recomposition. Memoized parts are built once, while the caret, scroll command,
 * highlights and caret style are recomputed from the current pty state.
 */
internal fun NoriaContext.fillEditorData(
  searchSessionEntity: TextSearchSessionEntity?,
  simpleEditorState: SimpleEditorState,
  linesCache: LinesLayout,
  ptyState: PtyOutputState,
  editorModel: EditorModel,
  visibleOffsets: StateCell<VisibleOffsets>,
  lastScrollCommandStateCell: MutableState<Long>,
  pointToHitPositionRef: AtomicRef<((DpOffset) -> PtyHitPosition)>,
  composableText: String,
  ptyMarkupPopupState: Cell<EditorPopup?>,
  textSpec: TextSpec,
  interlineHostKey: InterlineHostKey,
  isImmutable: Boolean,
): EditorData {
  val lexemeStore = ptyState.lexemeStore
  val linesView = ptyState.linesView.view()
  val linesCacheImpl = simpleEditorState.editorLayout.linesCacheImpl

  val text = simpleEditorState.document.text
  // This state cell outlives a single run. Reading it before the update gives the text from the
  // previous run, or null on the first run.
  val oldTextCell = state<Text?> { null }
  val oldText = oldTextCell.read()
  oldTextCell.update { text }

  // This is true when the viewport's visible end reached the previous text's length, meaning the
  // user was at the bottom. On the first run the previous length counts as 0, so it is true.
  val hasSeenTheLatestLine = visibleOffsets.read().to >= (oldText?.charCount ?: 0L)
  val highlighter = memo { ptyHighlighter(
    lexemeStore = lexemeStore,
    linesView = linesView
  ) }

  // The base editor data turns foldings on and turns line numbers and line status off. Only its
  // renderers, scroll command, focus place, interlines and meta are reused below.
  val editorData = memo {
    val simpleEditorViewSettings = defaultSimpleEditorViewSettings()
      .assoc(EditorSettingsKey(EditorRenderingSettingsKeys.showFoldings), true)
      .assoc(EditorSettingsKey(EditorRenderingSettingsKeys.lineNumbers), RenderLineNumbers.Off)
      .assoc(EditorSettingsKey(EditorRenderingSettingsKeys.showLineStatus), false)
    simpleEditorState.editorData(
      null,
      theme,
      simpleEditorViewSettings,
      lexemeStore to linesView,
      highlighter,
      inlayRenderer = { inlay ->
        if (inlay is ComposableTextInlay) {
          // Composable text takes its colors from the scheme's composableText attributes, falling
          // back to the primary text color. A font modifier, if present, is applied to the code
          // text spec.
          val textAttrs = textAttrs(theme, editorScheme.composableText)
          val inlayTextSpec = theme.textSpec(TextStyleKeys.code)
          UiText(
            inlay.composableText,
            textAttrs.foregroundColor ?: theme[ThemeKeys.textPrimary],
            textSpec = textAttrs.fontModifier?.let { inlayTextSpec.copy(fontSpec = it.apply(inlayTextSpec.fontSpec)) },
            backgroundColor = textAttrs.backgroundColor,
          )
        }
        else {
          inlay.getRenderer()?.let { renderer -> renderer(inlay) }
        }
      },
      interlineRenderer = { interline, editorDataMeta ->
        ptyInterline(
          interline = interline,
          editorDataMeta = editorDataMeta,
          simpleEditorState = simpleEditorState,
        )
      },
      foldsRenderer = { fold ->
        fold.getRenderer()?.let { renderer -> renderer(fold) }
      }
    )
  }

  // The caret follows the terminal cursor's offset and virtual column from the pty state, not the
  // user's editor caret.
  val auxCaret = SimpleMultiCaretState(CaretPosition(ptyState.caret.offset), ptyState.caret.vCol)

  val parsingResults = ptyState.parsingResults
  // Markup is built only for the range last reported by the viewport observer, which is read
  // inside this memo.
  val pluginHighlights = memo {
    val (from, to) = visibleOffsets.read()
    convertParsingResultsToMarkup(from, to, text.view().textLines(), parsingResults)
  }
  // Search matches are added to the parse markup while a search session has intervals.
  val highlights = searchSessionEntity?.searchIntervals?.let { pluginHighlights + it } ?: pluginHighlights
  // Non-empty composable text is shown as a zero-width inlay at the pty caret offset.
  val inlays = if (composableText.isNotEmpty()) Intervals.fromSingle(auxCaret.primaryCaret.offset, auxCaret.primaryCaret.offset, 0L, ComposableTextInlay(composableText)) else Intervals.empty()

  val caretRendererName = queryFrontendSettings(terminalCaretShape)
  // A shape sent by the process wins. Otherwise the terminal caret setting is parsed by name, and
  // an unknown name throws IllegalArgumentException, which falls back to the editor's caret shape
  // setting.
  val caretRenderer = try {
    when (ptyState.caret.cursorShape) {
      CursorShape.BEAM -> CaretRenderers.Vertical
      CursorShape.BLOCK -> CaretRenderers.Block
      CursorShape.HOLLOW_BLOCK -> CaretRenderers.Outline
      CursorShape.UNDERLINE -> CaretRenderers.Underline
      else -> CaretRenderers.valueOf(caretRendererName)
    }
  }
  catch (e: IllegalArgumentException) {
    queryFrontendSettings(EditorRenderingSettingsKeys.caretShape)
  }.caretRenderer

  val currentTheme = memo { theme.withPtyOutputTextSpec(textSpec).withFullLineSelection() }

  // Without the foldable-regions component on the document, nothing is foldable.
  val foldableRegions = simpleEditorState.document.components[PtyFoldableRegionsComponent]?.foldableRegions ?: Intervals.empty()

  // Keep the current scroll command unless the output should be followed to its last line
  val scrollCommand = editorData.scrollCommand
  // Since && binds tighter than ||, a scroll command from anyone other than the pty is kept. So is
  // any command when the user had scrolled away from the end or the text did not change. Only a
  // missing or pty-authored command is replaced by a jump to the end.
  val command = if (scrollCommand != null && scrollCommand.author !is PtyStateScrollAuthor || !hasSeenTheLatestLine || oldText == text) {
    scrollCommand
  }
  else {
    // maxOf keeps the offset at 0 for an empty text instead of -1.
    val lastLine = text.view().textLineAtOffset(maxOf(0L, text.charCount - 1L).toInt())
    // The command scrolls exactly to the last line's span. A new id from nextLongValue makes it
    // distinct from the previous pty command.
    EditorScrollCommand(lastLine.fromChar,
                        lastLine.toChar,
                        EditorScrollKind.Exact,
                        EditorScrollKind.Exact,
                        false,
                        nextLongValue(),
                        PtyStateScrollAuthor)
  }

  return editorData.copy(
    carets = if (isImmutable) emptyList() else listOf(auxCaret),
    highlights = highlights,
    inlays = inlays,
    foldableRegions = foldableRegions,
    folds = simpleEditorState.editorLayout.folds,
    theme = currentTheme,
    scrollCommand = command,
    popups = ptyMarkupPopupState.read()?.let { listOf(it) }.orEmpty(),
    editorFocusPlace = choosePtyFocusPlace(editorData.editorFocusPlace, editorData.interlines),
    caretStyle = { multiCaret, isFocused ->
      val caretId = multiCaret.primaryCaret.caretId
      if (caretId == auxCaret.primaryCaretId) {
        // The pty caret is painted only while the view is focused and the process reports the
        // cursor as visible. It blinks only if the process asks for blinking.
        CaretStyle(
          color = if (isFocused && ptyState.caret.isCursorVisible) {
            theme[ThemeKeys.editorCaretBackground]
          } else {
            Color.Transparent
          },
          isBlinking = isFocused && ptyState.caret.isCursorBlinking,
          isWideChar = true,
          caretRenderer = caretRenderer,
        )
      } else {
        // Any other caret gets the caret color only in an immutable view, otherwise it stays
        // transparent.
        CaretStyle(
          color = if (isImmutable) theme[ThemeKeys.editorCaretBackground] else Color.Transparent,
          isBlinking = false,
          caretRenderer = caretRenderer,
        )
      }
    },
    linesCache = linesCache,
    linesCacheResizer = object : LinesCacheResizer {
      // Re-lays out soft wraps for a new width inside an editor mutation, waits for it to finish,
      // and always reports true.
      override suspend fun resize(
        width: Dp,
        density: Density,
        compositionLocalMap: CompositionLocalMap,
        monospacedFontMetrics: MonospacedFontMetrics,
      ): Boolean {
        // The token is tied to the calling coroutine's job, so layoutLines can stop when the
        // resize is cancelled.
        val cancellationToken = cancellationToken(currentCoroutineContext().job)
        val resizeSoftWrapsJob = editorModel.mutate {
          val editor = this as SimpleMutableEditor
          val editorLayout = editor.editorLayout.state
          val oldSoftWrapBuilder = editorLayout.linesCacheImpl.softWrapBuilder
          // Layout is rebuilt only when the new width or character width changes wrapping.
          if (oldSoftWrapBuilder.wrappingChanged(width, monospacedFontMetrics.charWidth)) {
            with(density) {
              // Inlays and folds are measured through their own renderers, limited to one line's
              // height, so their widths take part in wrapping.
              val measureCache = MeasureCache(inlayRenderer = editorData.inlayRenderer,
                                              constraints = Constraints(maxHeight = monospacedFontMetrics.effectiveLineHeight.roundToPx()),
                                              compositionLocals = compositionLocalMap)
              val foldMeasureCache = MeasureCache(inlayRenderer = editorData.foldsRenderer,
                                                  constraints = Constraints(maxHeight = monospacedFontMetrics.effectiveLineHeight.roundToPx()),
                                                  compositionLocals = compositionLocalMap)
              val inlayMeasurer = { inlay: Inlay -> measureCache.measureItem(inlay).width.toDp() }
              val foldMeasurer = { fold: Fold -> foldMeasureCache.measureItem(fold).width.toDp() }

              val softWrapBuilder = linesCacheImpl.softWrapBuilder.clone(width,
                                                                         monospacedFontMetrics.charWidth)
              // The whole document is laid out again with the current inlays, interlines and
              // folds.
              val newLinesCache = layoutLines(editor.document.text,
                                              editorLayout.inlays,
                                              editorLayout.interlines,
                                              inlayMeasurer,
                                              editorLayout.folds,
                                              foldMeasurer,
                                              softWrapBuilder,
                                              cancellationToken)
              editor.editorLayout.state = editorLayout.copy(newLinesCache)
            }
          }
        }
        // Joining ensures the new layout is stored before resize returns.
        resizeSoftWrapsJob.join()
        return true
      }
    },
    meta = editorData.meta
      .assoc(EditorViewportObserverKey) { viewport: EditorViewport, latestScrollAuthor: Any ->
        updateVisibleLines(text.view().textLines(),
                           viewport,
                           ptyState,
                           visibleOffsets, latestScrollAuthor)

        // The hit-test function is replaced on each viewport change, so clicks are mapped against
        // the latest layout.
        pointToHitPositionRef.set { clickOffset ->
          // Map the click point to a column and a row within the character grid

          val closestOffset = viewport.pointToOffset(clickOffset, true).offset
          // Throws if the viewport cannot find the line for an offset it returned itself.
          val eventLine = requireNotNull(viewport.lineAtOffset(closestOffset)) { "Viewport says no line at $closestOffset although returned it itself" }

          // These are the x positions of the character's left edge and of the next offset. A
          // missing point counts as 0.dp.
          val fromCharX = viewport.offsetToPoint(closestOffset)?.x ?: 0.dp
          val toCharX = viewport.offsetToPoint(closestOffset + 1)?.x ?: 0.dp
          // Past the text, the column is extrapolated in space widths. On a line spanning offsets
          // 100..110, a click 24dp right of fromCharX with an 8dp space gives 10 + 3 - 1 = 12.
          val clickedX: Long = if (clickOffset.x >= fromCharX && clickOffset.x <= toCharX) {
            // Click hit a character
            closestOffset - eventLine.from
          }
          else {
            // Click is outside the character, estimate the column by the space width
            eventLine.to - eventLine.from + (((clickOffset.x - fromCharX) / viewport.spaceWidth).toLong()) - 1
          }
          // Rows count from the first visible visual line, so 0 is the top row of the viewport.
          val firstVisualLineNumber = viewport.textChunks.values.first().visualLineNumber
          PtyHitPosition(
            clickedX,
            eventLine.lineNumber - firstVisualLineNumber
          )

        }
      }
      .assoc(InterlineHostKeyEditorDataKey, interlineHostKey)
      .assoc(EditorScrollCommandTimestampKey, lastScrollCommandStateCell)
      .assoc(PaintCurrentLine, false)
      .let {
        // Grid alignment of symbols is requested only when the feature flag is on.
        if (FeatureFlags.alignTerminalByGrid) it.assoc(AlignSymbolsByGrid, Unit) else it
      },
    hyperlinkGatherer = { HoverableKind.set(HoverableKind.HyperLink) }
  )
}

/**
 * Only the font, line height and font features of the code style are replaced. Every other
 * attribute of that style stays as the theme defines it.
 */
internal fun Theme.withPtyOutputTextSpec(
  textSpec: TextSpec
): Theme {
  val codeTextCodeSpec = this.textSpec(TextStyleKeys.code)
  return patch(
    TextStyleKeys.code to
      codeTextCodeSpec.copy(
        fontSpec = textSpec.fontSpec,
        lineHeight = textSpec.lineHeight,
        fontFeatures = textSpec.fontFeatures
      )
  )
}

/**
 * Both the focused and unfocused selection attributes get an underline added, with their other
 * attributes unchanged.
 */
private fun Theme.withFullLineSelection(): Theme {
  val patchedAttributes = mutableListOf(
    editorScheme.selection.key to
      textAttrs(this, editorScheme.selection).copy(
        isUnderline = true
      ),
    editorScheme.selectionFocused.key to
      textAttrs(this, editorScheme.selectionFocused).copy(
        isUnderline = true
      ),
  )
  return patch(*patchedAttributes.toTypedArray())
}

private fun List<LongRange>.invert(charsCount: Long): List<LongRange> {
  val originalList = this
  var ix = 0L
  return buildList {
    for (lineRange in originalList) {
      val start = lineRange.first
      val end = lineRange.last + 1
      if (ix < start) add(ix..<start)
      ix = end
    }
    if (ix < charsCount) add(ix..<charsCount)
  }
}

/**
 * Shows an interline of the output: the command line of a process above the line where its output
 * starts, else what the host renders for it.
 */
internal fun ptyInterline(interline: Interline, editorDataMeta: BoundedOpenMap<Editor, Any>, simpleEditorState: SimpleEditorState) {
  // An interline that is not a process interline and has no renderer shows nothing.
  if (interline is ProcessInterline) UiText(interline.command)
  else interline.getRenderer()?.let { renderer -> renderer(interline) }
}

/**
 * Where focus goes in the output view: where its layout put it (e.g. the search panel), else the
 * output itself, also when it shows focusable interlines.
 */
internal fun choosePtyFocusPlace(focusPlace: EditorLayoutFocusPlace?, interlines: Intervals<Long, Interline>): EditorLayoutFocusPlace =
  focusPlace ?: EditorLayoutFocusPlace.Editor
