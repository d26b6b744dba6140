/*
 * Declares a member-less ConfigSchemaKind singleton, acting as a tag compared by identity.
 */
package fleet.frontend.run.impl.config

import fleet.schema.protocol.ConfigSchemaKind

object RunConfigurationTypeKind : ConfigSchemaKind
