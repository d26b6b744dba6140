/*
 * Defines a ConfigSchemaKind singleton with no members, usable as an identity-compared tag.
 */
package fleet.frontend.run.impl.config

import fleet.schema.protocol.ConfigSchemaKind

object RunConfigurationDependsOnElementKind : ConfigSchemaKind
