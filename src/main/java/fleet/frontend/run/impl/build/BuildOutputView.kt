package fleet.frontend.run.impl.build

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.Modifier
import com.jetbrains.rhizomedb.entity
import fleet.api.BuildProgressId
import fleet.common.run.impl.build.BuildProgressEntity
import fleet.frontend.layout.ToolPosition
import fleet.frontend.navigation.viewType
import fleet.frontend.run.api.pty.PtyOutputSubscription
import fleet.frontend.run.impl.pty.view.ptyOutputView
import fleet.kernel.change
import fleet.kernel.deprecatedUid
import fleet.kernel.plugins.ContributionScope

/** The build of a progress: a build's progress id is the uid its output is attached by. */
internal fun buildProgressEntity(id: BuildProgressId): BuildProgressEntity? =
  BuildProgressEntity.all().firstOrNull { it.deprecatedUid().id == id.id }

/** The build output view: one tab per build, showing its output; none for a progress with no build. */
fun ContributionScope.buildOutputView() {
  viewType(buildOutputViewTypeId, BuildOutputViewLocation.serializer()) {
    displayName = "Build Output"
    defaultPosition = ToolPosition.BottomPanel
    Open { location ->
      val progress = buildProgressEntity(location.id) ?: return@Open null
      val tab = change {
        entity(BuildOutputTabEntity.BuildProgressEntityAttr, progress)
        ?: new(BuildOutputTabEntity) { it[BuildOutputTabEntity.BuildProgressEntityAttr] = progress }
      }
      View(tab) {
        header { tooltipText = progress.title }
        Renderer {
          PtyOutputSubscription(progress, softWrapEnabled = true) { subscription ->
            ptyOutputView(progress, subscription, modifier = Modifier.fillMaxHeight())
          }
        }
      }
    }
  }
}
