package fleet.frontend.run.api.pty.internal

import androidx.compose.runtime.Composable

import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.compose.theme.components.SmallButton
import fleet.frontend.run.impl.pty.view.additionalPtyActions

import noria.NoriaContext
import noria.model.performAction

/**
 * The floating toolbar of an output view: a button for each action contributed to ptys (see
 * [additionalPtyActions]); it gets the output's holder and whether the alternate buffer is shown.
 */
val ptyExtensibleFloatingToolbar: @Composable NoriaContext.(PtyOutputSubscriberEntity, Boolean) -> Unit = { outputHolder, isAlternateBuffer ->
  additionalPtyActions(outputHolder, isAlternateBuffer).forEach { action ->
    SmallButton(action.actionPresentation.name, onClick = { actionContext.performAction(action) })
  }
}
