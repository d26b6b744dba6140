/*
 * Builds the pty overlay input as one layout of three contents: context actions, a hint and an
 * icon. Derived values form a memo chain. The lexeme store feeds the highlighter, and both,
 * together with the editor state, give the EditorData that the actions and hint contents share.
 */
package fleet.frontend.run.impl.pty.view

import andel.editor.SimpleEditorState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import fleet.compose.runtime.rememberCell
import fleet.compose.theme.ThemeKey
import noria.NoriaContext
import noria.StateCell
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.memo
import noria.model.Action
import noria.model.components.editor.ClosedSyntaxHighlighter
import noria.ui.components.editor.CharacterMetrics
import noria.ui.components.editor.EditorData

internal class PtyOverlayInputContent(
  val iconPrefixState: State<String>,
  val iconKey: ThemeKey<String>,
  val trimmedPrefixState: State<String>,
  val editorState: StateCell<SimpleEditorState>,
  val state: StateCell<PtyOverlayInputState>,
  val contextActions: List<Action>,
  val hintText: String,
  val modifier: Modifier
) : Function3<NoriaContext, State<CharacterMetrics>, State<String>, Unit> {
  override fun invoke(context: NoriaContext, spaceMetricsState: State<CharacterMetrics>, totalPrefixState: State<String>) {
    // Read once here so the width serves as a memo key for the icon closure and for the measure
    // policy.
    val spaceWidth = spaceMetricsState.value.width

    // Every memoized value lives in its own runtime scope, keyed by the captured values
    context.RTenterScope(215)
    // The result of this memo is not kept in a local.
    context.memo(RTclosure(
      arrayOf<Any?>(spaceWidth, iconPrefixState, iconKey, trimmedPrefixState, editorState, state),
      IconClosure(iconPrefixState, iconKey, spaceWidth, trimmedPrefixState, editorState, state),
    ))
    context.RTexitScope()

    // Created anew on each call rather than memoized.
    val model = TextEditorModelClosure(editorState, totalPrefixState)

    context.RTenterScope(216)
    // Keyed on the combined prefix as well, so a prefix change yields a new lexeme store and,
    // through the keys below, a new highlighter and EditorData.
    val lexemeStore = context.memo(RTclosure(
      arrayOf<Any?>(totalPrefixState, editorState),
      LexemeStoreClosure(totalPrefixState, editorState),
    ))
    context.RTexitScope()

    context.RTenterScope(217)
    val syntaxHighlighter: ClosedSyntaxHighlighter<*> = context.memo(RTclosure(
      arrayOf<Any?>(lexemeStore),
      HighlighterClosure(lexemeStore),
    ))
    context.RTexitScope()

    context.RTenterScope(221)
    // Must come after the two memos above, because their results are its keys.
    val data: EditorData = context.memo(RTclosure(
      arrayOf<Any?>(editorState, lexemeStore, syntaxHighlighter),
      EditorDataClosure(editorState, lexemeStore, syntaxHighlighter),
    ))
    context.RTexitScope()

    context.RTenterScope(222)
    val textLength = context.rememberCell(RTclosure(
      arrayOf<Any?>(editorState, totalPrefixState),
      TextLengthClosure(editorState, totalPrefixState),
    ))
    context.RTexitScope()

    // List order fixes each content's slot in the measure policy: actions first, hint second, icon
    // third.
    val contents = listOf(
      RTclosure(arrayOf<Any?>(data, model, contextActions), ContextActionsClosure(data, model, contextActions)),
      RTclosure(arrayOf<Any?>(textLength, data, hintText, totalPrefixState), HintClosure(textLength, data, hintText, totalPrefixState)),
      RTclosure(arrayOf<Any?>(iconKey), IconContentClosure(iconKey)),
    )
    // Receives the metrics state, the width already read from it and both prefixes.
    val measurePolicy = MultiContentMeasurePolicy(RTclosure(
      arrayOf<Any?>(spaceMetricsState, spaceWidth, iconPrefixState, trimmedPrefixState),
      MeasureClosure(spaceMetricsState, spaceWidth, iconPrefixState, trimmedPrefixState),
    ))
    context.Layout(contents, modifier, measurePolicy)
  }
}
