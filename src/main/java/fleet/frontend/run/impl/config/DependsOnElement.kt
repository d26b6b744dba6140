/*
 * Wraps one dependency name as a serializable value under the depends-on schema kind.
 */
package fleet.frontend.run.impl.config

import fleet.schema.protocol.ConfigSchema
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
@ConfigSchema(RunConfigurationDependsOnElementKind::class)
value class DependsOnElement(val name: String)
