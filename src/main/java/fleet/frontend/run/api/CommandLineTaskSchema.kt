/*
 * Derives the configuration schema from the serializer of CommandLineTask.
 */
package fleet.frontend.run.api

import fleet.protocol.run.CommandLineTask

internal val CommandLineTaskSchema: () -> ConfigurationType = {
  defineSchemaByClass(CommandLineTask.serializer())
}
