/*
 * Defines a ConfigSchemaKind singleton with no members, visible only inside this module.
 */
package fleet.frontend.run.api.schema

import fleet.schema.protocol.ConfigSchemaKind

internal object DeprecatedKind: ConfigSchemaKind
