/*
 * Registers the terminal view type with the frontend: the contribution declares an action owner,
 * then a view type whose Open callback turns a TerminalLocation into a TerminalTabEntity and
 * builds a View around it. New locations find or launch a terminal under a fresh random pty output
 * id. Ref locations look up an existing tab by layout id. PtyRef locations wrap an existing pty
 * state in a tab. Each view reports a Ref as its current location, persists only New locations,
 * and renders through a pty output subscription.
 */
package fleet.frontend.run.impl.terminal.view

import com.jetbrains.rhizomedb.entity
import fleet.common.run.impl.terminal.TerminalMetaEntity
import fleet.common.topology.Host
import fleet.common.topology.all
import fleet.frontend.actions.actionOwners
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.SharedLayoutId
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.ToolPosition
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.Navigation
import fleet.frontend.navigation.ViewNavigationPolicy
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.viewType
import fleet.frontend.run.api.pty.PtyOutputSubscription
import fleet.frontend.run.impl.pty.TmpAttacher
import fleet.frontend.run.impl.pty.view.cwd
import fleet.frontend.run.impl.pty.view.terminalHeaderView
import fleet.frontend.run.impl.terminal.TerminalTabEntity
import fleet.frontend.run.impl.terminal.TerminalTool
import fleet.frontend.run.impl.terminal.findOnInitTerminalPtyStateEntity
import fleet.frontend.run.impl.terminal.findOrCreateTerminalTabEntity
import fleet.frontend.run.impl.terminal.findTerminalTabEntityOrLaunchTerminal
import fleet.frontend.run.impl.terminal.getTerminalTool
import fleet.frontend.run.impl.terminal.profile.defaultProfile
import fleet.frontend.user.currentUser
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.waitForNotNullWithTimeout
import fleet.navigation.common.api.PtyOutput
import fleet.navigation.common.api.TerminalId
import fleet.navigation.common.api.TerminalLocation
import fleet.navigation.common.api.terminalViewTypeId
import fleet.preferences.TracingConfigProperties
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import noria.model.ActionOwnerId

/**
 * Returned by actionOwners below, so actions can be attached to the terminal view.
 */
val TERMINAL_VIEW_OWNER_ID: ActionOwnerId = ActionOwnerId("terminal-view")

fun ContributionScope.terminalView() {
  // In performance test mode, open a terminal in the home directory of the first shared host
  if (TracingConfigProperties.performanceTestMode) {
    // Waits until a host with a shared provider appears, then opens a new terminal in its user
    // home in the last focused window; requireNotNull throws if that host reports no home
    // directory.
    worker("performance test activities: open terminal") {
      val host = waitForNotNullWithTimeout {
        all(Host).firstOrNull { it.provider.isShared }
      }
      val workingDirectory = requireNotNull(host.fs.userHome)
      navigate(terminalViewTypeId, TerminalLocation.New(workingDirectory), ShowOpts(window = lastFocusedWindow()))
    }
  }

  // Captured here because the Open lambdas run later and pass this scope into tab lookup and
  // creation.
  val pluginScope = contributorScope
  actionOwners {
    listOf(TERMINAL_VIEW_OWNER_ID)
  }
  viewType(terminalViewTypeId, TerminalLocation.serializer()) {
    displayName = "Terminal"
    icon = IconKeys.terminal
    defaultPosition = ToolPosition.BottomPanel
    navigationPolicy = ViewNavigationPolicy.NAVIGATE_IT_EXISTING_TAB_IN_ANY_TAB_GROUPS

    defaultLocation {
      // The lambda returns null, so the view type offers no default location.
      DefaultLocation { null }
    }

    // Moving between two Ref locations with the same terminal id replaces the history entry; any
    // other pair, including PtyRef or New, adds one.
    shouldReplaceHistoryEntry { prev, next, _ ->
      ((prev is TerminalLocation.Ref) && (next is TerminalLocation.Ref) && (prev.terminalId == next.terminalId))
    }

    Open { location ->
      val terminalTool = TerminalTool.queryFromSettings()
      val entity = when (location) {
        is TerminalLocation.New -> {
          val workingDirectory = location.workingDirectory
          val profile = location.profile ?: defaultProfile(workingDirectory.hostId)
          // Each New open gets its own random id, so opening the same directory twice yields
          // separate terminals unless the lookup finds a tab for that id.
          val requestUID = PtyOutput(UID.random())
          terminalTool.findTerminalTabEntityOrLaunchTerminal(
            ptyOutput = requestUID.id,
            workingDirectory = workingDirectory,
            profile = profile,
            pluginScope = pluginScope
          )
        }
        is TerminalLocation.Ref -> entity(TerminalTabEntity.terminalLayoutIdAttr, location.terminalId)
        is TerminalLocation.PtyRef -> {
          val (ptyStateEntity, _) = findOnInitTerminalPtyStateEntity(
            location.ptyOutput
          )
          // A fresh layout id for each PtyRef open; it applies only if
          // findOrCreateTerminalTabEntity creates a new tab.
          val layoutId = TerminalId(UID.random())

          findOrCreateTerminalTabEntity(pluginScope, ptyStateEntity, layoutId, currentUser())
        }
      }
      // When no entity is found, for example a Ref whose id matches no tab, Open returns null and
      // no view is built.
      if (entity != null) {
        View(entity) {
          saveSensitive = true
          // Keyed by the pty output id, so views of the same pty output share one layout id.
          sharedLayoutId = SharedLayoutId(entity.ptyOutputEntity.ptyOutput.id)
          // A Ref or PtyRef pointing at this same terminal yields a no-op Navigation, so the
          // existing tab absorbs it; New always yields null.
          navigationSupport { newLocation ->
            when (newLocation) {
              is TerminalLocation.Ref -> if (newLocation.terminalId == entity.terminalLayoutId) {
                object : Navigation {
                  override suspend fun CoroutineScope.navigate() {
                  }
                }
              }
              else null
              is TerminalLocation.PtyRef -> if (newLocation.ptyOutput == entity.ptyOutputEntity.ptyOutput.id) {
                object : Navigation {
                  override suspend fun CoroutineScope.navigate() {
                  }
                }
              }
              else null
              is TerminalLocation.New -> null
            }
          }
          closingPolicy {
            // Terminal tabs are never closed automatically.
            canBeAutomaticallyClosed { false }
          }
          header {
            val metaEntity = entity(TerminalMetaEntity.ptyStateEntityAttr, entity.ptyOutputEntity)
            // Profile name plus a space when the meta entity has a profile, then cwd or the
            // entity's tooltip text; profile "zsh" with cwd "/tmp" gives "zsh /tmp".
            tooltipText = buildString {
              metaEntity?.profile?.let { append(it.name).append(" ") }
              append(entity.cwd ?: entity.tooltipText)
            }
            renderer { state, isPreview, closingPolicyInstance ->
              terminalHeaderView(entity, state, isPreview, closingPolicyInstance)
            }
          }
          currentLocation { TerminalLocation.Ref(entity.terminalLayoutId) }
          // Only views opened via New persist a location, using the latest cwd from the meta
          // entity when known, so a restore starts a fresh terminal there.
          persistentLocation {
            if (location is TerminalLocation.New) {
              val metaEntity = entity(TerminalMetaEntity.ptyStateEntityAttr, entity.ptyOutputEntity)
              TerminalLocation.New(metaEntity?.cwd ?: location.workingDirectory, location.profile)
            }
            else null
          }
          Renderer { renderOptions ->
            val ptyOutputEntity = entity.ptyOutputEntity
            PtyOutputSubscription(entity, softWrapEnabled = true, attacher = TmpAttacher.v2(ptyOutputEntity.ptyOutput)) { conn ->
              val tool = ptyOutputEntity.ptyOutputFlavor?.let { getTerminalTool(it) } ?: TerminalTool.queryFromSettings()
              with(tool) {
                terminalView(entity, conn)
              }
            }
          }
        }
      }
      else null
    }
  }
}
