/*
 * Defines a member-less ConfigSchemaKind singleton, serving as a tag compared by identity.
 */
package fleet.frontend.run.impl.config

import fleet.schema.protocol.ConfigSchemaKind

object RunConfigurationDependsOnListKind : ConfigSchemaKind
