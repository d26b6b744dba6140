/*
 * Builds a fixed result for any zipper it is given: one warning highlight at that zipper, naming
 * its key when it has one.
 */
package fleet.frontend.run.impl.config

import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.getKey
import fleet.schema.frontend.api.ConfigSchemaDaemon
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Warns on a value whose schema element is marked deprecated.
 */
internal object DeprecatedDaemonProvider : ConfigSchemaDaemonProvider {
  /**
   * flowOf emits this one-item list once and then completes, so the warning never updates
   * afterwards.
   */
  override fun subscribe(zip: ConfigZipper): Flow<List<ConfigSchemaDaemon>> = flowOf(listOf(
    ConfigSchemaDaemon.Highlight(
      ConfigSchemaLocation.Zipper(zip),
      ConfigSchemaDaemon.Highlight.Severity.Warning,
      message = zip.getKey()?.let { "Property '$it' is deprecated" } ?: "Deprecated"
    )
  ))
}
