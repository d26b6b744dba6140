/*
 * Registers the PTY marker overlay entity type with the database through EntityTypeProvider.
 */
package fleet.frontend.run.impl.terminal.view

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

internal object TerminalDebugEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> = listOf(PtyMarkerOverlayEntity)
}
