/*
 * Builds the context-menu actions of a PTY output view (new terminal, find, copy, paste, select
 * all, clear, and page or line scrolling), plus helpers that decide whether the output may be
 * cleared and that clear it. Clearing stores the PTY state's command timestamp on the owning
 * PtyOwnerEntity, which ptyOwnerEntity resolves from the output holder. The enable check and the
 * clear step come into menuActions as function parameters, and defaultClearPtyOutputEnabled and
 * defaultClearPtyOutputAction have matching shapes. Find reuses the search session keyed by the
 * output holder, or creates one. The scroll actions read the last visible offset range without
 * subscribing and issue scroll commands tagged with PtyScrollCommandAuthor.
 */
package fleet.frontend.run.impl.pty.view

import andel.editor.EditorScrollCommand
import andel.editor.EditorScrollKind
import andel.editor.MutableEditor
import andel.editor.SimpleEditorState
import andel.text.line
import andel.text.textLine
import andel.text.textLineAtOffset
import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.isRunning
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.common.run.impl.PtyOwnerEntity
import fleet.common.run.impl.skipSequentialRunNodeEntity
import fleet.frontend.actions.readEditorDynamic
import fleet.frontend.clipboard.putToClipboard
import fleet.frontend.editor.BaseTextSearch
import fleet.frontend.editor.EditorLayoutFocusPlace
import fleet.frontend.editor.SearchMode
import fleet.frontend.editor.TextSearchRangeThreshold
import fleet.frontend.editor.TextSearchSessionEntity
import fleet.frontend.editor.TextSearchStatus
import fleet.frontend.editor.researchAll
import fleet.frontend.editor.searchQueryForCaret
import fleet.frontend.keymap.keymap
import fleet.frontend.localPluginScope
import fleet.frontend.run.impl.pty.model.PtyOutputState
import fleet.frontend.run.impl.pty.model.PtyScrollCommandAuthor
import fleet.frontend.run.impl.pty.model.VisibleOffsets
import fleet.frontend.run.impl.terminal.NewTerminalAction
import fleet.frontend.run.impl.terminal.NewTerminalWithProfileAction
import fleet.frontend.run.impl.terminal.PtyMenuActionEntity
import fleet.frontend.run.impl.terminal.TerminalTabEntity
import fleet.frontend.run.impl.terminal.terminalCmdKMagic
import fleet.frontend.run.impl.terminal.terminalContext
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.user.currentUser
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.kernel.shared
import fleet.rpc.core.Blob
import fleet.util.Os
import fleet.util.nextLongValue
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import noria.Cell
import noria.NoriaContext
import noria.StateCell
import noria.cell
import noria.model.Action
import noria.model.ActionPresentation
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.buildAction
import noria.model.components.editor.EditorDataKeys
import noria.model.components.editor.copy
import noria.model.performAction
import noria.readNonReactive
import noria.ui.components.createTextInputData
import noria.ui.events.Chord
import noria.windowManagement.extensions.getClipboard
import noria.windowManagement.extensions.getText

public fun additionalPtyActions(outputHolder: PtyOutputSubscriberEntity, isAlternateBuffer: Boolean): List<Action> {
  // Contributed context-menu actions; none are offered while the alternate buffer is active.
  if (isAlternateBuffer) return emptyList()
  // Any holder that is not a TerminalTabEntity, or a terminal whose terminalContext() is null,
  // yields an empty list.
  val terminal = (outputHolder as? TerminalTabEntity) ?: return emptyList()
  val ctx = terminal.terminalContext()
               ?: return emptyList()
  // Produces one action for each PtyMenuActionEntity in the database, built by that entity's
  // factory from the terminal context, in the order all() returns them.
  return PtyMenuActionEntity.all().map { it.factory(ctx) }
}

/**
 * A null runConfigEntity skips the running check, so enablement then depends only on the holder
 * existing and on its owner matching currentUser().
 */
public fun defaultClearPtyOutputEnabled(runConfigEntity: RunConfigEntity?, outputHolderEntity: PtyOutputSubscriberEntity): Boolean {
  // Only while the run is still going, and only for the current user's PTY.
  if (runConfigEntity != null && !runConfigEntity.status().isRunning()) return false
  if (!outputHolderEntity.exists()) return false
  // A holder with no resolvable owner gives a null owner, which is compared with currentUser() as
  // is.
  return ptyOwnerEntity(outputHolderEntity,)?.owner == currentUser()
}

/**
 * The write happens asynchronously in a shared change, so the holder is checked again inside the
 * transaction: it may have been retracted between enabling the menu item and running the change.
 */
public fun PluginScope.defaultClearPtyOutputAction(outputHolderEntity: PtyOutputSubscriberEntity, ptyState: PtyOutputState) {
  changeAsync {
    shared {
      if (!outputHolderEntity.exists()) return@shared
      val ptyOwnerEntity = ptyOwnerEntity(outputHolderEntity,)
               ?: return@shared
      set(ptyOwnerEntity, PtyOwnerEntity.clearTimestampAttr, ptyState.commandTimestamp)
    }
  }
}

/**
 * Context menu actions of a pty output view.
 *
 * [selectorState] is switched to the search panel when Find is invoked.
 */
@Composable
internal fun NoriaContext.menuActions(
  outputHolderEntity: PtyOutputSubscriberEntity,
  ptyState: PtyOutputState,
  input: SendChannel<Blob>,
  editor: SimpleEditorState,
  visibleOffsets: Cell<VisibleOffsets>,
  selectorState: StateCell<Any?>,
  runConfigEntity: RunConfigEntity?,
  isClearPtyOutputEnabled: (RunConfigEntity?, PtyOutputSubscriberEntity) -> Boolean,
  onClearPtyOutput: (PluginScope, PtyOutputSubscriberEntity, PtyOutputState) -> Unit,
): List<Action> {
  // Triggers bound to cmd+K in the keymap; used as extra shortcuts for Clear.
  val cmdKTriggers = cell {
    // getOrThrow throws if the chord string cannot be parsed, and an unbound chord yields null and
    // so an empty set. Wrapping the lookup in a cell lets Clear read it reactively.
    keymap()
      .get(Chord.fromKeymapRepresentation("cmd+K").getOrThrow())
      ?.map { it.trigger }
      ?.filterIsInstance<CommonTrigger>()
      ?.toSet()
    ?: emptySet()
  }
  // Captured once here; the clipboard write in Copy and the onClearPtyOutput call in Clear both
  // launch work on this scope.
  val pluginScope = localPluginScope.current
  return listOf(
    NewTerminalAction(pluginScope),
    NewTerminalWithProfileAction(pluginScope),
    buildAction(PtyOutputActionIds.ShowFindPanel.id, "Find") {
      // Opens the Find panel on the output's search session, seeding the query from the primary caret.
      shortcut(CommonTrigger.Find)
      callback {
        coroutineScope.saga(outputHolderEntity) {
          change {
            val primaryCaret = editor.multiCaret.primaryCaret
            val seed = searchQueryForCaret(primaryCaret, editor.document.text)
            // An existing session bound to this holder is reused. A new one starts with the seed
            // as its query, an explicit 15_000L range threshold, a zero total count, FIND mode,
            // fresh find and replace inputs, and NOT_STARTED status.
            val session = entity(PtyTextSearchSessionEntity.outputHolderEntityAttr, outputHolderEntity)
                          ?: new(PtyTextSearchSessionEntity) {
                            it.set(PtyTextSearchSessionEntity.outputHolderEntityAttr, outputHolderEntity)
                            it.set(BaseTextSearch.queryAttr, seed)
                            it.set(TextSearchSessionEntity.rangeThresholdAttr, TextSearchRangeThreshold.Explicit(15_000L))
                            it.set(TextSearchSessionEntity.totalCountAttr, 0L)
                            it.set(TextSearchSessionEntity.modeAttr, SearchMode.FIND)
                            it.set(TextSearchSessionEntity.findInputDataAttr, createTextInputData(seed.text, true))
                            it.set(TextSearchSessionEntity.replaceInputDataAttr, createTextInputData())
                            it.set(TextSearchSessionEntity.searchStatusAttr, TextSearchStatus.NOT_STARTED)
                          }
            // The find input is reset only when the caret-based query differs from the session's one.
            if (session.query != seed) {
              set(session, TextSearchSessionEntity.findInputDataAttr, createTextInputData(seed.text, true))
            }
            // The search panel is selected before the search runs, within the same change.
            selectorState.update { EditorLayoutFocusPlace.SearchPanel }
            // Runs the search over the editor that getTextSearchEditor derives from ptyState,
            // using the seed rather than the session's previous query.
            researchAll(session, getTextSearchEditor(ptyState), seed, false)
          }
        }
      }
    },
    buildAction(PtyOutputActionIds.Copy.id, "Copy") {
      // Available only with a selection; copies it and puts the text to the clipboard.
      val editorModel = required(EditorDataKeys.editorModel)
      // The window manager is read from wm.value only when the callback runs, not when the action
      // is built.
      val wm = required(CommonDataKeys.windowManagerActionDataKey)
      readEditorDynamic {
        // Checked inside readEditorDynamic, so availability follows the selection. Without a
        // selection no editorCallback is registered and Copy has nothing to run.
        if (!editorModel.value.editor.multiCaret.primaryCaret.hasSelection()) return@readEditorDynamic
        editorCallback {
          val windowManager = wm.value
          mutate {
            // If copy() returns null, nothing reaches the clipboard.
            val plain = copy() ?: return@mutate
            // The clipboard write is launched on the plugin scope instead of running inside the
            // mutate block.
            pluginScope.launch { putToClipboard(windowManager, plain) }
          }
        }
      }
    },
    buildAction(PtyOutputActionIds.Paste.id, "Paste", ) {
      // Sends the clipboard text to the pty input; does nothing when the clipboard has no text.
      val wm = required(CommonDataKeys.windowManagerActionDataKey)
      shortcut(CommonTrigger.Paste)
      callback {
        // Reads the clipboard at invocation time, through the window manager from the action data.
        val clip = getClipboard(wm.value)
        // The text is UTF-8 encoded by encodeToByteArray. trySend does not suspend, and its result
        // is not checked.
        getText(clip)?.let { plain ->
          input.trySend(Blob(plain.encodeToByteArray(),))
        }
      }
    },
    // Performs the platform's SelectAll trigger for the focused editor.
    Action(
    PtyOutputActionIds.SelectAll.id,
    actionPresentation = ActionPresentation("Select All"),
    trigger = setOf(CommonTrigger.SelectAllTerminal),
    ) { actionContext ->
      performAction(actionContext, CommonTrigger.SelectAll)
    },
    buildAction(PtyOutputActionIds.Clear.id, "Clear") {
      // On macOS, with the cmd+K setting enabled, the cmd+K bindings also trigger Clear.
      val aliases = if (Os.current.isMac && queryFrontendSettings(terminalCmdKMagic)) {
        // Reading the cell means the keymap is consulted only on macOS with terminalCmdKMagic
        // enabled. Otherwise aliases is null and no extra shortcut is added.
        cmdKTriggers.read()
      } else null
      aliases?.forEach { trigger -> shortcut(trigger) }
      dynamic {
        // Evaluated inside dynamic, so enablement is recomputed. When disabled, no callback is
        // registered, and the shortcut and menu item do nothing.
        val enabled = isClearPtyOutputEnabled(runConfigEntity, outputHolderEntity)
        if (!enabled) return@dynamic
        callback {
          onClearPtyOutput(pluginScope, outputHolderEntity, ptyState)
        }
      }
    },
    buildAction(PtyOutputActionIds.PgUp.id, "Page Up", ) {
      shortcut(CommonTrigger.ShiftPageUp)
      val editorModel = required(EditorDataKeys.editorModel)
      callback {
    // Page/line actions only scroll the visible window; the caret is not moved.
        editorModel.value.mutate {
          // Scrolls by ptyState.height lines, one screen of the PTY.
          ptyScrollUp(visibleOffsets, ptyState.height,)
        }
      }
    },
    buildAction(PtyOutputActionIds.PgDown.id, "Page Down", ) {
      shortcut(CommonTrigger.ShiftPageDown)
      val editorModel = required(EditorDataKeys.editorModel)
      callback {
    // scroll-only, see PgUp.
        editorModel.value.mutate {
          ptyScrollDown(visibleOffsets, ptyState.height,)
        }
      }
    },
    buildAction(PtyOutputActionIds.LineUp.id, "Line Up", ) {
      shortcut(CommonTrigger.MoveLineUp)
      val editorModel = required(EditorDataKeys.editorModel)
      callback {
    // scroll-only, see PgUp.
        editorModel.value.mutate {
          ptyScrollUp(visibleOffsets, 1,)
        }
      }
    },
    buildAction(PtyOutputActionIds.LineDown.id, "Line Down", ) {
      shortcut(CommonTrigger.MoveLineDown)
      val editorModel = required(EditorDataKeys.editorModel)
      callback {
    // scroll-only, see PgUp.
        editorModel.value.mutate {
          ptyScrollDown(visibleOffsets, 1,)
        }
      }
    },
  )
}

private fun MutableEditor.ptyScrollUp(visibleOffsets: Cell<VisibleOffsets>, heightInLines: Int) {
  val text = document.text
  // The stored visible range may exceed the current text length, so it is clamped to charCount
  // before the line lookup.
  val visibleTopOffset = visibleOffsets.readNonReactive().from.coerceAtMost(text.charCount)
  val visibleTopLine = visibleTopOffset.let { text.view().textLineAtOffset(it.toInt(),) }.lineNumber
  val scrollToOffset = visibleTopLine
    .minus(heightInLines.toLong(),)
    .coerceAtLeast(0L,)
    .line
    .let { text.view().textLine(it,) }
    .fromChar
  // Start and end are the same offset, and each command gets a fresh id from nextLongValue.
  scrollTo(
  EditorScrollCommand(
  scrollToOffset,
  scrollToOffset,
  EditorScrollKind.Smallest,
  EditorScrollKind.Smallest,
  true,
  nextLongValue(),
  PtyScrollCommandAuthor,
  ),
  )
}

private fun MutableEditor.ptyScrollDown(visibleOffsets: Cell<VisibleOffsets>, heightInLines: Int) {
  val text = document.text
  val visibleBottomOffset = visibleOffsets.readNonReactive().to.coerceAtMost(text.charCount)
  val visibleBottomLine = visibleBottomOffset.let { text.view().textLineAtOffset(it.toInt(),) }.lineNumber
  val scrollToOffset = visibleBottomLine
    .plus(heightInLines.toLong(),)
    .coerceAtMost(text.lineCount.line - 1L,)
    .line
    .let { text.view().textLine(it,) }
    .toCharExcludingSeparator
  scrollTo(
  EditorScrollCommand(
  scrollToOffset,
  scrollToOffset,
  EditorScrollKind.Smallest,
  EditorScrollKind.Smallest,
  true,
  nextLongValue(),
  PtyScrollCommandAuthor,
  ),
  )
}

/**
 * Resolves the [PtyOwnerEntity] holding the runtime and clear state of [outputHolderEntity].
 */
internal fun ptyOwnerEntity(outputHolderEntity: PtyOutputSubscriberEntity,): PtyOwnerEntity? {
  // For run nodes, the owner is looked up on the node returned by skipSequentialRunNodeEntity, if any.
  val ptyEntity = when (outputHolderEntity) {
                    is RunNodeEntity -> (outputHolderEntity.skipSequentialRunNodeEntity()
                                          ?: outputHolderEntity)
                    else -> outputHolderEntity
                  }
  // Returns null when no PtyOwnerEntity has ptyEntity as its ptyAttr.
  return entity(PtyOwnerEntity.ptyAttr, ptyEntity)
}
