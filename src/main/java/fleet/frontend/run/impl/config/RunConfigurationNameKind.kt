/*
 * Declares a stateless ConfigSchemaKind singleton, distinguished from other kinds only by
 * identity.
 */
package fleet.frontend.run.impl.config

import fleet.schema.protocol.ConfigSchemaKind

object RunConfigurationNameKind : ConfigSchemaKind
