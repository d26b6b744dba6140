/*
 * Turns a cursor position in a run config file into schema documentation paths. Ancestors are read
 * from the root, and the top three levels are dropped, so the first node left is the configuration
 * object. Map-entry keys below it form a relative path. The object's `type` value then picks a
 * type-specific path, which is listed ahead of a wildcard path that is always returned.
 */
package fleet.frontend.run.impl.config

import andel.intervals.toReversedList
import fleet.api.FileAddress
import fleet.frontend.run.impl.isRunConfig
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.ancestors
import fleet.schema.common.api.asString
import fleet.schema.common.api.get
import fleet.schema.common.api.getKey
import fleet.schema.frontend.api.internal.SchemaDocumentationPath
import fleet.schema.frontend.api.internal.SchemaDocumentationProvider

internal object RunConfigSchemaDocumentation : SchemaDocumentationProvider {

  private const val ANY_CONFIGURATION = "*"
  private const val TYPE_PROPERTY_KEY = "type"
  private val CONFIGURATIONS_ROOT = SchemaDocumentationPath.root("runConfigurations")

  override fun isAcceptableFor(fileAddress: FileAddress): Boolean =
    fileAddress.isRunConfig

  override fun collectDocumentationPaths(zip: ConfigZipper): List<SchemaDocumentationPath> {
    // Ancestors ordered from the root, without the three topmost levels;
    // the first remaining node is the configuration object itself
    val ancestors = toReversedList(zip.ancestors()).drop(3)

    // A cursor at or above the configuration object yields no paths.
    ancestors.firstOrNull() ?: return emptyList()

    var relativePath = SchemaDocumentationPath.EMPTY
    ancestors.drop(1).forEach { node ->
      val path = (node as? ConfigZipper.Map.Entry)?.key?.asString()
      // Non-entry nodes, such as array elements, and `type` keys add nothing to the path.
      if (path != null && path != TYPE_PROPERTY_KEY) {
        relativePath = relativePath.child(path)
      }
    }
    // A missing or blank `type` leaves only the wildcard path.
    val configurationType = ancestors.firstOrNull()
      ?.get(TYPE_PROPERTY_KEY)
      ?.asString()
      ?.takeIf { it.isNotBlank() }

    return if (configurationType != null) {
      listOf(
        CONFIGURATIONS_ROOT.child(configurationType).child(relativePath),
        CONFIGURATIONS_ROOT.child(ANY_CONFIGURATION).child(relativePath),
      )
    } else {
      listOf(
        CONFIGURATIONS_ROOT.child(ANY_CONFIGURATION).child(relativePath),
      )
    }
  }
}
