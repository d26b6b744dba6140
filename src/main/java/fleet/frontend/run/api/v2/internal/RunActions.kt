/*
 * Implements the context run action and the run-at-caret search. runInContext builds a dynamic
 * presenter that takes the first available source in a fixed priority order: a task identifier
 * with a tasks result, a run config, a launch, the run node's config, and then the editor. It
 * installs a callback that starts the run in a saga. With only an editor available, runAtCaret
 * races a v1 config lookup against the v2 task providers. It runs whichever source arrives first,
 * or shows an editor notification when neither does.
 */
package fleet.frontend.run.api.v2.internal

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import andel.operation.CapturedOffset

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.takeIfExists

import fleet.api.SourcePosition
import fleet.common.document.documentFileEntity
import fleet.common.document.isScratch
import fleet.common.document.location
import fleet.common.document.EditorEntity
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.requestEntity
import fleet.common.run.api.root
import fleet.common.run.api.v2.TaskIdentifier
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.asEditor
import fleet.frontend.editor.components.showEditorNotification
import fleet.frontend.run.api.RunOrigin
import fleet.frontend.run.api.runConfigNode
import fleet.frontend.run.api.RunConfigDataKey
import fleet.frontend.run.api.RunNodeDataKey
import fleet.frontend.run.api.runV1ConfigAtCaret
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.LaunchEntityDataKey
import fleet.frontend.run.impl.v2.gotoPanel.runV2EnabledKey
import fleet.frontend.run.impl.v2.provider.CurrentRelaunchTaskEntity
import fleet.frontend.run.impl.v2.provider.allProvidersStarted
import fleet.frontend.run.impl.v2.provider.tasksFlow
import fleet.frontend.run.impl.v2.provider.withTaskProviderSession
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.waitFor
import fleet.protocol.run.v2.TaskModifierKind
import fleet.util.async.use

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout

import noria.model.ActionBuilder
import noria.model.ActionContext
import noria.model.LastAppearedDataKey
import noria.model.Presenter
import noria.model.PresenterScope
import noria.model.components.editor.EditorDataKeys
import noria.ui.components.editor.targetOffsetOrPrimaryCaret

/**
 * Holder object that gives the logger a class to be named after.
 */
private object RunActions {
  val logger: KLogger = KLoggers.logger(RunActions::class)
}

/**
 *  Data key holding the [TaskIdentifier] of a run task.
 */
internal val RunTaskIdentifierDataKey = LastAppearedDataKey<TaskIdentifier>("run/task-identifier")

/**
 *  Data key holding a [RunTasksResult].
 */
internal val RunTasksResultDataKey = LastAppearedDataKey<RunTasksResult<*>>("run/tasks-result")

/**
 * Every optional data key is declared up front, and the branch is chosen inside dynamic. A branch
 * that registers no callback leaves the presenter without one, for example a task state that is
 * not Succeed.
 */
internal fun ActionBuilder.runInContext(modifiers: Set<TaskModifierKind>): Presenter {
  val runConfigOptional = optional(RunConfigDataKey)
  val runNodeOptional = optional(RunNodeDataKey)
  val runTaskIdentifierOptional = optional(RunTaskIdentifierDataKey)
  val runTasksResultOptional = optional(RunTasksResultDataKey)
  val launchOptional = optional(LaunchEntityDataKey)
  val editorOptional = optional(FleetDataKeys.editorEntity)
  val caretOffset = optional(EditorDataKeys.targetOffset)
  return dynamic {
    val taskIdentifier = getValue(runTaskIdentifierOptional)
    val tasksResult = getValue(runTasksResultOptional)
    // takeIfExists drops entities that have since been deleted, so a stale key value counts as
    // absent.
    val launch = getValue(launchOptional)?.takeIfExists()
    val runConfig = getValue(runConfigOptional)?.takeIfExists()
    val runNode = getValue(runNodeOptional)?.takeIfExists()
    // The config comes from the run node's root request and is used only when no higher-priority
    // source is present.
    val runNodeRunConfig = runNode?.root?.requestEntity()?.runConfigEntity

    // Both keys must be present. A missing state for this identifier or modifier set reaches
    // stateCallback as null, and then no callback is registered.
    if (taskIdentifier != null && tasksResult != null) {
      val state = tasksResult.tasks[taskIdentifier]?.get(modifiers)
      stateCallback(state, tasksResult)
    }
    else if (runConfig != null) {
      callback {
        coroutineScope.saga(runConfig) {
          runConfigNode(runConfig, modifiers.contains(DebugTaskModifierKind), RunOrigin.CONTEXT)
        }
      }
    }
    else if (launch != null) {
      // Prefer the focused tasks result if it knows the launch's selected task,
      // otherwise fall back to the one of the current relaunch task.
      val resultForLaunch = tasksResult?.takeIf {
        it.tasks.contains(launch.context.selectedTaskId)
      } ?: CurrentRelaunchTaskEntity.launchContextEntityAttr.entity(launch)?.tasksResult

      // When neither the focused result nor the relaunch task's result is available, no callback
      // is set.
      if (resultForLaunch != null) {
        val state = resultForLaunch.tasks[launch.context.selectedTaskId]?.get(modifiers)
        stateCallback(state, resultForLaunch)
      }
    }
    else if (runNodeRunConfig != null) {
      callback {
        coroutineScope.saga(runNodeRunConfig) {
          runConfigNode(runNodeRunConfig, modifiers.contains(DebugTaskModifierKind), RunOrigin.CONTEXT)
        }
      }
    }
    else {
      getValue(editorOptional)?.takeIfExists()?.let { editor ->
        callback {
          coroutineScope.saga(editor) {
            // The caret offset is read from the callback's own scope when the action fires, not
            // from the enclosing dynamic scope.
            runAtCaret(editor, this@callback.getValue(caretOffset), modifiers, this@callback.__internalActionContext)
          }
        }
      }
    }
  }
}

/**
 * When this modifier is in the set, config-based runs start in debug mode.
 */
internal val DebugTaskModifierKind = TaskModifierKind("debug")

/**
 * Registers a callback only for a Succeed state; a null state or any other state registers
 * nothing.
 */
private fun PresenterScope.stateCallback(state: RunTaskState?, tasksResult: RunTasksResult<*>) {
  if (state is RunTaskState.Succeed) {
    callback {
      coroutineScope.saga {
        launchState(state, tasksResult, origin = RunOrigin.CONTEXT)
      }
    }
  }
}

private suspend fun runAtCaret(
  editor: EditorEntity,
  targetOffset: CapturedOffset?,
  modifiers: Set<TaskModifierKind>,
  actionContext: ActionContext,
) {
  val document = editor.document
  // targetOffsetOrPrimaryCaret resolves the offset from the captured target offset and the editor.
  val location = SourcePosition(document.location(), targetOffsetOrPrimaryCaret(targetOffset, editor.asEditor(false)))
  // The v1 run config lookup and the v2 task providers race; the first source found is used.
  val flow = channelFlow {
    // supervisorScope keeps a failure in one source from cancelling the other.
    supervisorScope {
      launch {
        runV1ConfigAtCaret(editor, location)?.also {
          send(it)
        }
      }

      // The v2 providers are queried only when the frontend setting enables them.
      if (queryFrontendSettings(runV2EnabledKey)) {
        launch {
          // Caps the whole provider session at 5000 ms.
          withTimeout(5000) {
            withTaskProviderSession(TaskProviderContext.IN_FILE, location) { taskProviderSession ->
              launch {
                // Only results containing at least one standalone Succeed task for these modifiers
                // are sent. The RunTasksResult branch below relies on this for firstNotNullOf.
                taskProviderSession.tasksFlow(actionContext).collect { result ->
                  val anyComplete = result.tasks.values.any {
                    (it.get(modifiers) as? RunTaskState.Succeed)?.isStandalone == true
                  }
                  if (anyComplete) {
                    send(result)
                  }
                }
              }.use {
                // Keep collecting until all providers have started, plus a short grace period.
                waitFor { taskProviderSession.allProvidersStarted }
                delay(300)
              }
            }
          }
        }
      }
    }
  }
  // firstOrNull takes the first value sent by either source and cancels the flow. It is null when
  // both sources finish without sending, for example when there is no v1 config and the providers
  // time out or yield no standalone task.
  val configurationSource = flow.firstOrNull()
  when(configurationSource) {
    is RunConfigEntity -> {
      runConfigNode(configurationSource, modifiers.contains(DebugTaskModifierKind), RunOrigin.AT_CURSOR)
    }
    is RunTasksResult<*> -> {
      // firstNotNullOf would throw if nothing matched, but the flow only sends results that
      // contain a standalone Succeed task for these modifiers.
      val standaloneTask = configurationSource.tasks.values.firstNotNullOf {
        val node = it.get(modifiers) as? RunTaskState.Succeed
        node?.takeIf { task -> task.isStandalone }
      }

      launchState(standaloneTask, configurationSource, origin = RunOrigin.AT_CURSOR)
    }
    else -> {
      // The notification is shown inside a change transaction, and its title differs for scratch
      // documents.
      change {
        showEditorNotification(
          entity = editor,
          position = location.offset,
          popupId = null,
          title = if (document.isScratch) "Cannot run temporary files" else "No run configurations"
        )
      }

      // The logged file address is null when the editor entity no longer exists.
      if (RunActions.logger.isInfoEnabled) {
        RunActions.logger.info { "Cannot find a run task for ${editor.takeIfExists()?.document?.documentFileEntity?.fileAddress} at offset ${location.offset}" }
      }
    }
  }
}
