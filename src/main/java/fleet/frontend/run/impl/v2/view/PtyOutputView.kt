/*
 * Registers the "Output" view type that shows a task's terminal output, and builds the view entity
 * each opened location is bound to. Opening a location waits for the matching state entity, then
 * reuses or creates a view entity for it and wires the header, body, location and action context.
 * Header and body both look up a flavor entity through the state's current location flavor; a
 * flavor-supplied header builder or renderer takes over completely. Without one, a default tab
 * header is drawn, and the body shows an optional progress bar above the terminal output.
 */
package fleet.frontend.run.impl.v2.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.Modifier
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import fleet.common.run.api.isRunning
import fleet.common.run.api.v2.TaskPresentation
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.run.impl.v2.getProgress
import fleet.common.run.impl.v2.getViewLocation
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.components.progressIndicators.ProgressBarDeterminate
import fleet.compose.theme.components.progressIndicators.ProgressBarIndeterminate
import fleet.compose.theme.components.progressIndicators.ProgressBarSize
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.SharedLayoutId
import fleet.frontend.layout.ToolPosition
import fleet.frontend.navigation.ViewHeaderBuilder
import fleet.frontend.navigation.ViewNavigationPolicy
import fleet.frontend.navigation.viewType
import fleet.frontend.run.api.pty.PtyOutputSubscription
import fleet.frontend.run.api.runStatusIcon
import fleet.frontend.run.api.v2.icon
import fleet.frontend.run.api.v2.LaunchEntityDataKey
import fleet.frontend.run.api.v2.internal.PtyOutputViewFlavorEntity
import fleet.frontend.run.api.v2.internal.RendererImpl
import fleet.frontend.run.impl.pty.TmpAttacher
import fleet.frontend.run.impl.pty.view.RerunStopButtons
import fleet.frontend.run.impl.pty.view.ptyOutputView
import fleet.frontend.ui.icons.statusIcon
import fleet.frontend.ui.tabs.tabHeader
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.waitForNotNull
import fleet.navigation.common.api.PtyOutputLocation
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.common.api.ptyOutputTypeId
import noria.ui.components.tabs.tabNonJumpingLabelText
import noria.ui.core.boundary
import noria.ui.withModifier

/**
 * Each call creates a new dummy subscriber entity alongside the view entity, so callers that want
 * one view per state must look for an existing one first, as the Open handler does.
 */
fun ChangeScope.PtyOutputViewEntity(
  stateEntity: PtyOutputStateEntity<*>,
  initialPresentation: TaskPresentation = TaskPresentation("Loading..."),
): PtyOutputViewEntity {
  return new(PtyOutputViewEntity) {
    it[PtyOutputViewEntity.dummyOutputEntityAttr] = new(DummyPtyOutputSubscriberEntity)
    it[PtyOutputViewEntity.stateEntityAttr] = stateEntity
    it[PtyOutputViewEntity.initialPresentationAttr] = initialPresentation
  }
}

fun ContributionScope.ptyView() {
  viewType(ptyOutputTypeId, PtyOutputLocation.serializer()) {
    displayName = "Output"
    icon = IconKeys.terminal
    defaultPosition = ToolPosition.BottomPanel
    navigationPolicy = ViewNavigationPolicy.NAVIGATE_IT_EXISTING_TAB_IN_ANY_TAB_GROUPS
    Open { location ->
      val stateEntity = waitForNotNull {
        PtyOutputStateEntity.byViewLocation(ViewLocation(ptyOutputTypeId, location), PtyOutputLocation.serializer())
      }

      // reuse the view entity already bound to this state, if there is one
      val viewEntity = change {
        entity(PtyOutputViewEntity.stateEntityAttr, stateEntity) ?: PtyOutputViewEntity(stateEntity)
      }

      View(viewEntity) { handle ->
        sharedLayoutId = SharedLayoutId(location.id)
        // The location is read from the state entity on each call rather than captured once, so it
        // reflects later changes to that state.
        currentLocation(getCurrentLocation = {
          stateEntity.currentLocation
        })
        // Returning null gives this view no persistent location.
        persistentLocation(toPersistentLocation = { null })
        // The launch key is put only when the state has a launch entity; otherwise actions see no
        // launch in their context.
        actionContext({
          val launchEntity = stateEntity.launchEntity
          if (launchEntity != null) {
            put(LaunchEntityDataKey, launchEntity)
          }
        })

        header {
          val customHeader = stateEntity.headerBuilder()
          // A flavor's header builder replaces the default tab header entirely, including the
          // status icon and title tooltip.
          if (customHeader != null) {
            customHeader(this, stateEntity)
          }
          else {
            renderer { viewHeaderState, isPreview, closingPolicy ->
              val presentation = viewEntity.presentation
              withModifier(Modifier.tooltip(presentation.title)) {
                // The icon falls back to the terminal icon when the presentation has none, and the
                // run-status badge appears only when the view has a status.
                tabHeader(viewHeaderState, icon = {
                  statusIcon(presentation.icon() ?: IconKeys.terminal, viewEntity.status?.let { it.runStatusIcon() })
                }, closingPolicy = closingPolicy, isPreview = isPreview) { style, _ ->
                  tabNonJumpingLabelText(text = presentation.title, color = style.text, italic = style.italic, bold = style.bold)
                }
              }
            }
          }
        }
        Renderer { options ->
          val body = stateEntity.renderer()?.body
          if (body != null) {
            body.invoke(this@Renderer, options, stateEntity)
          }
          else {
            Column(Modifier.background(theme[ThemeKeys.islandBackground])) {
              boundary {
                // Leaving the boundary early hides only the progress bar; the output below still
                // renders.
                val progress = getProgress(stateEntity) ?: return@boundary
                // a negative progress means the amount of work is unknown
                if (progress < 0f) {
                  ProgressBarIndeterminate(size = ProgressBarSize.COMPACT)
                }
                else {
                  // Progress is scaled by 100 for the bar, so 0.42 is passed as 42.
                  ProgressBarDeterminate(progress * 100, size = ProgressBarSize.COMPACT)
                }
              }
              // The same dummy entity serves as both the output holder and the subscriber, which
              // ties the subscription to this view entity.
              PtyOutputSubscription(outputHolderEntity = viewEntity.dummyOutputEntity, softWrapEnabled = true, attacher = TmpAttacher.v2(stateEntity.ptyOutput)) { ptyOutputSubscription ->
                ptyOutputView(subscriberEntity = viewEntity.dummyOutputEntity, ptyOutputSubscription = ptyOutputSubscription, modifier = Modifier.fillMaxHeight()) { _, _ ->
                  val launchEntity = stateEntity.launchEntity ?: return@ptyOutputView
                  // The buttons treat the task as running only when a status exists and reports
                  // running; a null status counts as not running.
                  RerunStopButtons(launchEntity.context.isReusable, viewEntity.status?.isRunning() == true)
                }
              }
            }
          }
        }
      }
    }
  }
}

/**
 * Takes the second element of the state's view location and decodes it with the pty output
 * location serializer.
 */
private val PtyOutputStateEntity<*>.currentLocation: PtyOutputLocation
  get() = getViewLocation(this).second.get(PtyOutputLocation.serializer())

private fun PtyOutputStateEntity<*>.headerBuilder(): (ViewHeaderBuilder.(PtyOutputStateEntity<PtyOutputLocation>) -> Unit)? {
  // Both a missing flavor and a flavor with no registered flavor entity yield null, which selects
  // the default header.
  val flavor = currentLocation.flavor ?: return null
  return entity(PtyOutputViewFlavorEntity.flavorAttr, flavor)?.headerBuilder
}

private fun PtyOutputStateEntity<*>.renderer(): RendererImpl? {
  // Uses the same flavor lookup as headerBuilder, but returns the flavor's renderer, and null
  // selects the default body.
  val flavor = currentLocation.flavor ?: return null
  return entity(PtyOutputViewFlavorEntity.flavorAttr, flavor)?.renderer
}
