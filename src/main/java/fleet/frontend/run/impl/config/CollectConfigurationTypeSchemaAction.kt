/*
 * Exposes collectConfigurationTypeSchema as a singleton suspending no-argument action.
 */
package fleet.frontend.run.impl.config

object CollectConfigurationTypeSchemaAction : (suspend () -> Unit) by ({ collectConfigurationTypeSchema() })
