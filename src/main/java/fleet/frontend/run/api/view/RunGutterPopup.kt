package fleet.frontend.run.api.view

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import andel.editor.Editor
import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuItem
import fleet.frontend.LocalPluginScope
import fleet.frontend.editor.EditorEntityKey
import fleet.frontend.editor.components.RunGutterPresentation
import fleet.frontend.editor.components.RunGutterWidget
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.RunOrigin
import fleet.frontend.run.api.isEnabled
import fleet.frontend.run.api.runConfigNode
import fleet.frontend.run.api.takesV1Path
import fleet.frontend.run.impl.v2.gotoPanel.runV2EnabledKey
import fleet.frontend.run.impl.v2.view.RunGutterButtonV2
import fleet.frontend.settings.queryFrontendSettings
import fleet.protocol.run.TaskDescriptor
import fleet.protocol.run.TaskType
import fleet.util.openmap.BoundedOpenMap
import kotlinx.coroutines.launch
import noria.NoriaContext
import noria.remember
import noria.state

/** What the popup of the v1 gutter button shows. */
sealed interface UiPopupElements {
  /** The elements to choose from, each with its Run (and Debug) item. */
  data class RunChooser(val elements: List<RunGutterElement>?) : UiPopupElements

  /** The actions of a group, run with or without the debugger. */
  data class GroupMenu(val actions: List<RunGutterElement.Action>, val withDebug: Boolean) : UiPopupElements
}

/** What a click on the v1 gutter button asks for: one element (run at once), or all (to choose from). */
sealed interface ClickedPopupElements {
  data class Single(val element: RunGutterElement?, val withDebug: Boolean) : ClickedPopupElements

  data class All(val elements: List<RunGutterElement>?) : ClickedPopupElements
}

/** The gutter elements of a configuration: the configuration itself; null while there is none. */
fun findRunGutterElements(runConfigEntity: RunConfigEntity?): List<RunGutterElement>? =
  runConfigEntity?.takeIf { it.exists() }?.let { listOf(RunGutterElement.Action(it, enabled = it.isEnabled)) }

/** A menu item that runs [runConfigEntity] once [beforeRunConfigNode] agrees. */
internal fun NoriaContext.runMenuItemAction(
  runConfigEntity: RunConfigEntity,
  withDebug: Boolean,
  name: String,
  enabled: Boolean,
  icon: ThemeKey<String>?,
  shortcut: String?,
  beforeRunConfigNode: suspend (RunConfigEntity) -> Boolean,
): MenuItem =
  MenuItem(name, enabled) {
    coroutineScope.launch {
      if (beforeRunConfigNode(runConfigEntity)) runConfigNode(runConfigEntity, withDebug, RunOrigin.GUTTER)
    }
  }

/** The run chooser: Run, and Debug where the debugger is available, for every element. */
internal fun NoriaContext.runChooser(elements: List<RunGutterElement>?) {
  Menu(elements.orEmpty().flatMap { element ->
    listOf(false, true).filter { withDebug -> !withDebug || element.isDebuggable() }.map { withDebug ->
      MenuItem("${if (withDebug) "Debug" else "Run"} '${element.nameProvider(withDebug)}'", element.enabled && element.valid) {
        coroutineScope.launch { runClickedPopupElement(ClickedPopupElements.Single(element, withDebug), element) }
      }
    }
  })
}

/**
 * The run button of a gutter widget. The v1 button finds (or makes) the configuration of the widget's
 * task at [offset] of the editor's document (a run.json entry is its own configuration), then shows
 * the button and its popup; with run v2 on, other widgets and run.json entries of v2 task types show
 * the v2 button of the tasks there.
 */
internal fun NoriaContext.renderRunGutterButton(gutterWidget: RunGutterWidget, offset: Long, editorData: BoundedOpenMap<Editor, Any>) {
  val document = editorData[EditorEntityKey]?.document ?: return
  val executionData = gutterWidget.executionData
  val documentConfig = executionData?.let { data ->
    DocumentBasedRunConfigGroupEntity.all().filter { it.runDocument.document == document }
      .firstNotNullOfOrNull { group -> group.configs().firstOrNull { it.name == data.descriptor.name } }
  }
  // as at the caret, the run.json provider's in-file tasks serve the configurations that don't take the v1 path
  if (queryFrontendSettings(runV2EnabledKey) && documentConfig?.takesV1Path() != true) return RunGutterButtonV2(gutterWidget, offset, document)
  executionData ?: return
  val taskDescriptor = TaskDescriptor(executionData.descriptor.name, TaskType(executionData.descriptor.typeId))
  val runConfigEntityState: MutableState<RunConfigEntity?> = remember { mutableStateOf(null) }
  val uiPopupElementsState = state<UiPopupElements?> { null }
  LaunchedEffect(document, offset, taskDescriptor, documentConfig) {
    if (documentConfig != null) runConfigEntityState.value = documentConfig
    else loadRunConfigWithEntities(document, offset, taskDescriptor, runConfigEntityState)
  }
  val elements = findRunGutterElements(runConfigEntityState.value)
  val presentation = RunGutterPresentation(
    iconProducer = { IconKeys.runGutter },
    tooltipProducer = { alt -> "${if (alt) "Debug" else "Run"} '${executionData.title}'" },
    hasRunChooser = elements.orEmpty().let { it.size > 1 || it.any(RunGutterElement::isDebuggable) },
  )
  runGutterButton(runConfigEntityState, uiPopupElementsState, offset, presentation, LocalPluginScope.current)(this)
  PopupElementsRenderer(uiPopupElementsState)(this)
}
