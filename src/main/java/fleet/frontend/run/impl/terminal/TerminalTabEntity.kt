/*
 * Stores terminal tabs as durable database entities, each tied to exactly one PTY output state,
 * and creates them on demand. findTerminalTabEntityOrLaunchTerminal first gets or launches the
 * output state, then findOrCreateTerminalTabEntity either reuses the tab for that state or creates
 * a new one. In both cases it starts a background watcher on the launch's single step. When that
 * step ends, a quick failure flags the tab with hasError, and every other outcome removes the tab.
 * Separate contribution hooks start the layout-sharing, profiler, orchestrator and PTY workers,
 * plus a one-time opener that shows a terminal in a fresh workspace.
 */
package fleet.frontend.run.impl.terminal

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.user.UserEntity
import fleet.kernel.DurableEntityType
import fleet.navigation.common.api.TerminalId

import kotlinx.serialization.builtins.serializer
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.run.api.isSucceed
import fleet.common.run.api.isTerminal
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.api.v2.LaunchStepEntity
import fleet.frontend.core.frontendDbStorageKey
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.publishSharedLayoutWithTheSameUID
import fleet.frontend.navigation.navigate
import fleet.frontend.run.api.terminal.orchestrator.terminalTaskOrchestratorWorker
import fleet.frontend.run.impl.pty.ptyOutputSubscriberWorker
import fleet.frontend.run.impl.pty.ptyParsingTasksWorker
import fleet.frontend.run.impl.terminal.profile.terminalProfilerWorker
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.user.currentUser
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.first
import fleet.kernel.rete.queryNotNull
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.kernel.withEntities
import fleet.navigation.common.api.Profile
import fleet.navigation.common.api.TerminalLocation
import fleet.navigation.common.api.terminalViewTypeId
import fleet.util.UID
import fleet.util.singleOrNullOrThrow
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

data class TerminalTabEntity(override val eid: EID) : PtyOutputSubscriberEntity, Entity {

  val ptyOutputEntity: PtyOutputStateEntity<*> by ptyOutputEntityAttr

  val owner: UserEntity? by ownerAttr

  val tooltipText: String by tooltipTextAttr

  val terminalLayoutId: TerminalId by terminalLayoutIdAttr

  val hasError: Boolean by hasErrorAttr

  companion object : DurableEntityType<TerminalTabEntity>(TerminalTabEntity::class, ::TerminalTabEntity) {

    /**
     * UNIQUE allows at most one tab per output state, which is what makes the lookup in
     * findOrCreateTerminalTabEntity find-or-create. CASCADE_DELETE_BY removes the tab when the
     * referenced output state is deleted.
     */
    val ptyOutputEntityAttr =
      requiredRef<PtyOutputStateEntity<*>>(
        "ptyOutputEntity",
        RefFlags.UNIQUE,
        RefFlags.CASCADE_DELETE_BY
      )

    /**
     * Optional, and a null owner is stored as absent. When the referenced user is deleted, the tab
     * is deleted with it.
     */
    val ownerAttr =
      optionalRef<UserEntity>(
        "owner",
        RefFlags.CASCADE_DELETE_BY
      )

    val tooltipTextAttr =
      requiredValue(
        "tooltipText",
        String.serializer()
      )

    /**
     * The unique index lets a layout id resolve to a single tab, so two tabs must never share a
     * TerminalId.
     */
    val terminalLayoutIdAttr = requiredValue(
      "terminalLayoutId",
      TerminalId.serializer(),
      Indexing.UNIQUE
    )

    /**
     * Created as false, and set to true only by attachRunNodeStateOnceCreated when the step fails
     * early.
     */
    val hasErrorAttr =
      requiredValue(
        "hasError",
        Boolean.serializer()
      )
  }
}

/**
 * Milliseconds, which is a 3-second window after the watcher starts.
 */
private const val EARLY_TERMINATION_TERMINAL_TIMEOUT = 3000L

suspend fun findOrCreateTerminalTabEntity(
  pluginScope: PluginScope,
  stateEntity: PtyOutputStateEntity<*>,
  terminalId: TerminalId,
  owner: UserEntity?,
): TerminalTabEntity {
  val launchId = stateEntity.launchId
  // Lookup and creation happen in one change. If a tab already exists for stateEntity, it is
  // returned as is, and the given terminalId and owner are not applied.
  val terminalTab = change {
    entity(TerminalTabEntity.ptyOutputEntityAttr, stateEntity) ?: run {
      new(TerminalTabEntity) {
        set(TerminalTabEntity.ptyOutputEntityAttr, stateEntity)
        set(TerminalTabEntity.ownerAttr, owner)
        set(TerminalTabEntity.tooltipTextAttr, "Terminal")
        set(TerminalTabEntity.hasErrorAttr, false)
        set(TerminalTabEntity.terminalLayoutIdAttr, terminalId)
      }
    }
  }

  // Fire-and-forget in pluginScope, so this function returns the tab without waiting for the
  // launch to finish.
  pluginScope.launch {
    val launchEntity = waitForNotNull { LaunchEntity.byUID(launchId) }
    // queryNotNull waits until the step is present. singleOrNullOrThrow throws if the launch has
    // more than one step.
    val stepEntity = queryNotNull { launchEntity.steps.singleOrNullOrThrow() }.first()
    attachRunNodeStateOnceCreated(terminalTab, stepEntity)
  }

  return terminalTab
}

fun ContributionScope.startTerminalWorkers() {
  worker {
    publishSharedLayoutWithTheSameUID(TerminalTabEntity)
  }

  terminalProfilerWorker()
  terminalTaskOrchestratorWorker()
}

fun ContributionScope.ptyWorkers() {
  ptyParsingTasksWorker()
  ptyOutputSubscriberWorker()
}

/**
 * A fresh random TerminalId is made on every call, but it is only used when no tab exists yet for
 * the resulting output state.
 */
suspend fun TerminalTool.findTerminalTabEntityOrLaunchTerminal(ptyOutput: UID, workingDirectory: FileAddress, profile: Profile, pluginScope: PluginScope): TerminalTabEntity {
  val stateEntity = findStateEntityOrLaunchTerminal(pluginScope, ptyOutput, workingDirectory, profile)
  val uid = TerminalId(UID.random())
  return findOrCreateTerminalTabEntity(
    pluginScope,
    stateEntity,
    uid,
    owner = currentUser(),
  )
}

private suspend fun attachRunNodeStateOnceCreated(terminalEntity: TerminalTabEntity, stepEntity: LaunchStepEntity<*>) {
  withEntities(stepEntity) {
    // The timer starts before the wait, so its isCompleted flag later shows whether 3000 ms passed
    // before the step ended. For example, a failure at 1.2 s keeps the tab with hasError set,
    // while a failure at 5 s deletes it.
    val earlyTerminationWatcher = async {
      delay(EARLY_TERMINATION_TERMINAL_TIMEOUT)
    }
    waitFor { stepEntity.status.isTerminal() }
    // a failure within the timeout keeps the tab and marks it as failed; otherwise the tab is removed
    if (!stepEntity.status.isSucceed() && !earlyTerminationWatcher.isCompleted) {
      change {
        // The tab may already be gone, for instance cascade-deleted with its output state or
        // owner, so the write is guarded.
        if (terminalEntity.exists()) {
          terminalEntity[TerminalTabEntity.hasErrorAttr] = true
        }
      }
    }
    else {
      change {
        terminalEntity.delete()
      }
    }
  }
}

fun ContributionScope.initializeTerminalForNewWorkspace() {
  // The marker entity is created at once in the frontend store. From then on this branch is
  // skipped, and the worker is started at most once per store.
  if (TerminalInitializedEntity.all().isEmpty()) {
    new(TerminalInitializedEntity) {
      set(Durable.storageKeyAttr, frontendDbStorageKey)
    }
    worker("Open Terminal in new workspace") {
      val workspaceRootAddr = waitForNotNull {
        SharedWorkspaceRootEntity.all().firstOrNull()?.dirAddress
      }

      // The setting is read only after a workspace root appears. If the setting is off, the worker
      // ends but the marker stays, so the terminal is not offered again.
      if (!queryFrontendSettings(launchTerminalOnOpen)) {
        return@worker
      }

      // Waits for the first window to exist and opens a new terminal rooted at the workspace
      // directory in that window.
      val window = waitForNotNull { WindowEntity.all().firstOrNull() }
      navigate(
        terminalViewTypeId,
        TerminalLocation.New(workspaceRootAddr),
        ShowOpts(window = window),
      )
    }
  }
}
