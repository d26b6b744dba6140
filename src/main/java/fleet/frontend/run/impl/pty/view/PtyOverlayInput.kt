package fleet.frontend.run.impl.pty.view

import andel.editor.MutableEditor
import andel.editor.SimpleEditorState
import andel.editor.mutate
import andel.text.insertOperation
import andel.tokens.Token2
import andel.tokens.Tokens
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.UiText
import fleet.compose.theme.theme
import fleet.frontend.run.impl.pty.model.PtyLexeme
import fleet.frontend.run.impl.pty.model.PtyLines
import fleet.frontend.ui.editor.defaultSimpleEditorViewSettings
import noria.Cell
import noria.NoriaContext
import noria.StateCell
import noria.model.Action
import noria.model.components.editor.ClosedSyntaxHighlighter
import noria.ui.components.editor.CharacterMetrics
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.EditorInput
import noria.ui.components.editor.EditorView
import noria.ui.components.editor.editorData
import noria.ui.core.contextActions

// The pieces of an inline prompt over a pty output (see PtyOverlayInputContent): its text is the
// prompt's prefix (the trimmed prefix, then room for the icon) followed by what is typed.

/** Something drawn over a pty output. */
internal interface PtyOverlayEntity : Entity {
  companion object : Mixin<PtyOverlayEntity>(PtyOverlayEntity::class)
}

/** The state of an inline prompt: its editor. */
internal data class PtyOverlayInputState(val editorState: SimpleEditorState)

/** Runs when the icon or the prefix changes: the prompt's state takes the editor's state. */
internal class IconClosure(
  val iconPrefixState: State<String>,
  val iconKey: ThemeKey<String>,
  val spaceWidth: Dp,
  val trimmedPrefixState: State<String>,
  val editorState: StateCell<SimpleEditorState>,
  val state: StateCell<PtyOverlayInputState>,
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    state.update { EditorStateUpdate(it, editorState.read()) }
  }
}

/** Edits the prompt's editor; an edit that would change the prefix is dropped. */
internal class TextEditorModelClosure(
  val editorState: StateCell<SimpleEditorState>,
  val totalPrefixState: State<String>,
) : ((MutableEditor) -> Unit) -> Unit {
  override fun invoke(edit: (MutableEditor) -> Unit) {
    editorState.update { old -> old.mutate(edit).takeIf { it.document.text.toString().startsWith(totalPrefixState.value) } ?: old }
  }
}

/** The lexemes of the prompt: one for the prefix, one for what is typed. */
internal class LexemeStoreClosure(
  val totalPrefixState: State<String>,
  val editorState: StateCell<SimpleEditorState>,
) : (NoriaContext) -> Tokens<PtyLexeme> {
  override fun invoke(context: NoriaContext): Tokens<PtyLexeme> {
    val prefixLength = totalPrefixState.value.length
    val length = editorState.read().document.text.charCount.toInt()
    return Tokens(listOf(prefixLength.coerceAtMost(length), length - prefixLength).filter { it > 0 }
                    .map { Token2(it, PtyLexeme.DEFAULT, false, false) })
  }
}

/** Highlights the prompt's one line by its lexemes. */
internal class HighlighterClosure(val lexemeStore: Tokens<PtyLexeme>) : (NoriaContext) -> ClosedSyntaxHighlighter<*> {
  override fun invoke(context: NoriaContext): ClosedSyntaxHighlighter<*> =
    ptyHighlighter(lexemeStore, PtyLines.fromLineLengths(listOf(lexemeStore.charCount.toInt())).view())
}

/** What the prompt's editor view shows. */
internal class EditorDataClosure(
  val editorState: StateCell<SimpleEditorState>,
  val lexemeStore: Tokens<PtyLexeme>,
  val syntaxHighlighter: ClosedSyntaxHighlighter<*>,
) : (NoriaContext) -> EditorData {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(context: NoriaContext): EditorData =
    editorState.read().editorData(null, theme, defaultSimpleEditorViewSettings(), lexemeStore, syntaxHighlighter as ClosedSyntaxHighlighter<Any?>)
}

/** How many characters were typed after the prefix. */
internal class TextLengthClosure(
  val editorState: StateCell<SimpleEditorState>,
  val totalPrefixState: State<String>,
) : (NoriaContext) -> Int {
  override fun invoke(context: NoriaContext): Int =
    (editorState.read().document.text.charCount.toInt() - totalPrefixState.value.length).coerceAtLeast(0)
}

/** The prompt's editor with [contextActions]; typed text goes to its end through [model]. */
internal class ContextActionsClosure(
  val data: EditorData,
  val model: TextEditorModelClosure,
  val contextActions: List<Action>,
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    context.EditorView(data, Modifier.contextActions(contextActions), input = EditorInput(
      text = { typed -> model { it.document.edit(insertOperation(it.document.text.view(), it.document.text.charCount.toInt(), typed)) } },
      key = { _, _ -> false },
    ))
  }
}

/** [hintText] while nothing is typed. */
internal class HintClosure(
  val textLength: Cell<Int>,
  val data: EditorData,
  val hintText: String,
  val totalPrefixState: State<String>,
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    if (textLength.read() == 0) UiText(hintText)
  }
}

/** The prompt's icon. */
internal class IconContentClosure(val iconKey: ThemeKey<String>) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    Icon(iconKey)
  }
}

/** Where the icon goes: after the trimmed prefix, in the room the icon prefix keeps, on the first line. */
internal class MeasureClosure(
  val spaceMetricsState: State<CharacterMetrics>,
  val spaceWidth: Dp,
  val iconPrefixState: State<String>,
  val trimmedPrefixState: State<String>,
) : () -> DpOffset {
  override fun invoke(): DpOffset =
    DpOffset(Dp(spaceWidth.value * trimmedPrefixState.value.length), Dp(0f))
}
