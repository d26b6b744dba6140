/*
 * Renders a pty output subscription as an editor. The public ptyOutputView picks the main or
 * alternate buffer's states from the subscription's current buffer, draws the optional floating
 * toolbar, and hands the internal overload a State that reads the chosen states on every access.
 * The internal overload wraps the pty's editor state in an EditorModel whose changes go back into
 * the pty state, builds the editor data, scroll following and context actions, and sends typed
 * text and encoded keys into the pty's keyboard input channel. Clicks go to the highlights
 * together with markupPopup, and whatever popup that cell holds is drawn after the editor.
 */
package fleet.frontend.run.impl.pty.view

import andel.text.textLineAtOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import com.jetbrains.rhizomedb.entity
import fleet.api.Os
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.ShellName
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.common.run.api.requestEntity
import fleet.common.run.impl.terminal.TerminalMetaEntity
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.theme
import fleet.frontend.localPluginScope
import fleet.frontend.run.api.pty.PtyBuffer
import fleet.frontend.run.api.pty.PtyOutputSubscription
import fleet.frontend.run.impl.pty.model.PtyOutputState
import fleet.frontend.run.impl.pty.model.PtyStateScrollAuthor
import fleet.frontend.run.impl.pty.model.VisibleOffsets
import fleet.frontend.run.impl.pty.view.keyencoder.PtyKeyEncoder
import fleet.frontend.run.impl.terminal.TerminalTabEntity
import fleet.multiplatform.shims.AtomicRef
import fleet.rpc.core.Blob
import fleet.util.UID
import noria.NoriaContext
import noria.StateCell
import noria.cell
import noria.model.components.editor.EditorModel
import noria.model.components.editor.EditorPopup
import noria.state
import noria.ui.components.editor.EditorInput
import noria.ui.components.editor.EditorView
import noria.ui.components.editor.InterlineHostKey
import noria.ui.core.contextActions
import noria.ui.withModifier

/**
 * The output of [ptyOutputSubscription] as [subscriberEntity] shows it: the buffer the pty shows
 * now, below [ptyExtensibleFloatingToolbar] (given the holder and whether that is the alternate
 * buffer).
 */
@Composable
fun NoriaContext.ptyOutputView(
  subscriberEntity: PtyOutputSubscriberEntity,
  ptyOutputSubscription: PtyOutputSubscription,
  renderParams: PtyOutputRenderParams = PtyOutputRenderParams.DEFAULT,
  modifier: Modifier = Modifier,
  ptyExtensibleFloatingToolbar: (@Composable NoriaContext.(PtyOutputSubscriberEntity, Boolean) -> Unit)? = null,
) {
  // The buffer is chosen again on every pass, so a switch to the alternate buffer swaps the state
  // shown.
  val isAlternateBuffer = ptyOutputSubscription.currentBuffer.value == PtyBuffer.ALTERNATIVE
  val states = if (isAlternateBuffer) ptyOutputSubscription.alternativeState else ptyOutputSubscription.mainState
  // Starts with no focus target; menuActions gets it to write where focus goes.
  val selectorState = state<Any?> { null }
  withModifier(modifier) {
    ptyExtensibleFloatingToolbar?.invoke(this, subscriberEntity, isAlternateBuffer)
    // The State reads states.value lazily, so the inner view sees the value current when it reads,
    // not one fixed here.
    ptyOutputView("pty-output", ptyOutputSubscription.ptyOutput.id, subscriberEntity, object : State<PtyOutputState> {
      override val value: PtyOutputState get() = states.value
    }, selectorState, renderParams, isAlternateBuffer)
  }
}

/**
 * Shows the state in [dataState]: its text with markup and caret, the context actions of the
 * output ([menuActions] and those contributed), the popup of the link clicked last; what is typed
 * goes to the pty as the keys' bytes. [selectorState] holds where focus goes (the search panel after
 * Find).
 */
@Composable
internal fun NoriaContext.ptyOutputView(
  viewId: String,
  ptyOutput: UID,
  outputHolder: PtyOutputSubscriberEntity,
  dataState: State<PtyOutputState>,
  selectorState: StateCell<*>,
  renderParams: PtyOutputRenderParams,
  isAlternateBuffer: Boolean = false,
) {
  // One snapshot for the whole pass: text, model, actions and input all refer to this same state.
  val ptyState = dataState.value
  val text = ptyState.editorState.document.text
  // Its changes (selection, scrolling) go into the pty state, which the next pass shows.
  val editorModel = EditorModel(ptyState.editorState) { ptyState.tryScheduleEditorUpdate(it) }
  val visibleOffsets = state { VisibleOffsets(-1L, -1L, text, PtyStateScrollAuthor) }
  // Remembered across passes, starting at 0, and handed to fillEditorData to track scroll
  // commands.
  val lastScrollCommand = remember { mutableStateOf(0L) }
  // Until something stores another mapping, every point maps to PtyHitPosition.DEFAULT, column 0
  // and row 0.
  val pointToHitPosition = remember { AtomicRef<(DpOffset) -> PtyHitPosition> { PtyHitPosition.DEFAULT } }
  // Null until a click stores a popup through the highlights.
  val markupPopup = state<(NoriaContext.() -> Unit)?> { null }
  val editorData = fillEditorData(
    searchSessionEntity = entity(PtyTextSearchSessionEntity.outputHolderEntityAttr, outputHolder),
    simpleEditorState = editorModel.state,
    linesCache = ptyState.editorState.editorLayout.linesCacheImpl,
    ptyState = ptyState,
    editorModel = editorModel,
    visibleOffsets = visibleOffsets,
    lastScrollCommandStateCell = lastScrollCommand,
    pointToHitPositionRef = pointToHitPosition,
    composableText = "",
    ptyMarkupPopupState = cell<EditorPopup?> { null },
    textSpec = theme.textSpec(TextStyleKeys.code),
    interlineHostKey = InterlineHostKey("$viewId/$ptyOutput"),
    isImmutable = false,
  )
  // historyAbsoluteLineShift counts the history lines dropped from the front, so following can
  // tell a trimmed history from a scroll.
  ptyScrollFollowing(editorModel, visibleOffsets, ptyState.linesView.view(), ptyState.historyAbsoluteLineShift)
  // menuActions needs a writable Any? cell; this overload takes StateCell of any type, hence the
  // unchecked cast.
  @Suppress("UNCHECKED_CAST")
  val actions = menuActions(
    outputHolder, ptyState, ptyState.keyboardInput, editorModel.state, visibleOffsets, selectorState as StateCell<Any?>,
    (outputHolder as? RunNodeEntity)?.requestEntity()?.runConfigEntity,
    ::defaultClearPtyOutputEnabled,
  ) { pluginScope, holder, state -> pluginScope.defaultClearPtyOutputAction(holder, state) } + additionalPtyActions(outputHolder, isAlternateBuffer)
  // Only a terminal tab with a recorded meta entity yields a shell; every other holder falls back
  // to ShellName.other.
  val hostShell = (outputHolder as? TerminalTabEntity)?.let { entity(TerminalMetaEntity.ptyStateEntityAttr, it.ptyOutputEntity)?.shell }
  val keyEncoder = PtyKeyEncoder(PtyKeyEncoder.Config(hostShell ?: ShellName.other, Os.local()))
  val pluginScope = localPluginScope.current
  // Typed text goes out as UTF-8 bytes. The key handler reports a key as handled only when the
  // encoder produced bytes for it under the pty's current mode; the result of trySend is not
  // checked, so a full channel still counts as handled.
  EditorView(
    editorData,
    Modifier.contextActions(actions),
    onClick = { offset ->
      editorData.highlights.onClick(markupPopup, offset, text.view().textLineAtOffset(offset.toInt()), pluginScope)
    },
    input = EditorInput(
      text = { typed -> ptyState.keyboardInput.trySend(Blob(typed.encodeToByteArray())) },
      key = { key, modifiers -> keyEncoder.encode(key, modifiers, ptyState.mode)?.let { ptyState.keyboardInput.trySend(Blob(it)) } != null },
    ),
    editorModel = editorModel,
  )
  // Drawn after EditorView, and only while the cell holds a popup.
  markupPopup.read()?.let { popup -> withModifier(Modifier) { popup() } }
}
