package fleet.frontend.run.api.pty

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Thickness
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.run.impl.terminal.PtyMarkupFactoryEntity
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

import noria.NoriaContext

@ContributionPoint
public fun ContributionScope.ptyMarkupProcessor(factory: () -> PtyMarkupProcessor) {
  new(PtyMarkupFactoryEntity) {
    it[PtyMarkupFactoryEntity.processorAttr] = factory()
  }
}

@Composable
public fun NoriaContext.filledPtyPopupModifier(): Modifier = Modifier
  .background(theme[ThemeKeys.PopupBackground])
  .border(Thickness.regular, theme[ThemeKeys.Border])

@Composable
internal fun NoriaContext.paddedPtyPopupModifier(): Modifier {
  return filledPtyPopupModifier().padding(horizontal = 8.dp, vertical = 4.dp)
}

/**
 * Shows the message only if the action is still running after showDelay ms (default 300); faster
 * actions never show it.
 */
public suspend fun <T> PtyMarkupOnClickPopup.withProgressMessage(
  message: String,
  showDelay: Long = 300L,
  action: suspend CoroutineScope.() -> T,
): T {
  return coroutineScope {
    var showProgressJob: Deferred<Unit>? = null
    try {
      showProgressJob = async {
        delay(showDelay)
        // yield to check for cancellation before showing the message
        yield()
        setRenderer {
          UiText(message)
        }
      }
      action()
    }
    finally {
      // Cancel and join before hiding, so the progress renderer cannot be set after hide();
      // otherwise coroutineScope would also wait out the delay. The join can't be cancelled, so a
      // cancelled caller still reaches hide().
      withContext(NonCancellable) { showProgressJob?.cancelAndJoin() }
      // Runs on success, failure or cancellation, clearing whatever renderer is set, including one
      // the action set.
      hide()
    }
  }
}
