package fleet.frontend.run.impl.v2.view

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import fleet.common.document.DocumentEntity
import fleet.frontend.LocalPluginScope
import fleet.frontend.editor.components.RunGutterWidget
import fleet.frontend.run.api.v2.internal.GutterTask
import fleet.frontend.run.api.v2.internal.TaskModifierRunnerEntity
import fleet.protocol.run.v2.TaskModifierKind
import kotlinx.coroutines.withContext
import noria.NoriaContext
import noria.remember
import noria.state
import noria.ui.core.ActionContextCollector
import noria.ui.core.actionContextCollector
import noria.ui.withModifier

/**
 * The v2 run button of a gutter widget at [offset] of [document]: its icon, whose first click starts
 * collecting the in-file tasks at the offset, and the popup that offers them. A launch asked for
 * before the tasks are known happens once they are, or the popup offers them for its modifiers.
 */
internal fun NoriaContext.RunGutterButtonV2(gutterWidget: RunGutterWidget, offset: Long, document: DocumentEntity) {
  val pluginScope = LocalPluginScope.current
  val modifierRenderers = TaskModifierRunnerEntity.all().mapNotNull { runner -> runner.gutterRenderer?.let { runner.kind to it } }.toMap()
  val tasksState = remember { mutableStateOf<List<GutterTask>?>(null) }
  val startTaskCollectionState = remember { mutableStateOf(false) }
  val delayedLaunchSingleTaskForModifiersState = remember { mutableStateOf<Set<TaskModifierKind>?>(null) }
  val showPopupForModifiersState = state(RunGutterShowPopupDefault)
  val actionContextCollector = remember { ActionContextCollector() }
  if (startTaskCollectionState.value) {
    LaunchedEffect(document, offset) {
      withContext(GutterActionContext(actionContextCollector)) {
        runGutterButtonV2Tasks(tasksState, document, offset, gutterWidget, actionContextCollector)
      }
    }
  }
  LaunchedEffect(tasksState.value, delayedLaunchSingleTaskForModifiersState.value) {
    val tasks = tasksState.value ?: return@LaunchedEffect
    val modifiers = delayedLaunchSingleTaskForModifiersState.value ?: return@LaunchedEffect
    if (!tasks.tryLaunchSingleTask(modifiers, pluginScope)) {
      showPopupForModifiersState.update(CurrentDelayedLaunchModifiers(delayedLaunchSingleTaskForModifiersState))
    }
    delayedLaunchSingleTaskForModifiersState.value = null
  }
  withModifier(Modifier.actionContextCollector(actionContextCollector)) {
    RunGutterHoverContent(modifierRenderers, tasksState, gutterWidget, startTaskCollectionState,
                          delayedLaunchSingleTaskForModifiersState, pluginScope, showPopupForModifiersState)(this)
  }
  if (showPopupForModifiersState.current != null) {
    RunGutterPopupContent(tasksState, modifierRenderers, showPopupForModifiersState)(this)
  }
}
