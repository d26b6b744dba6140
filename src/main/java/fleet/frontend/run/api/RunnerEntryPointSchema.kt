package fleet.frontend.run.api

import fleet.protocol.run.CommandLineTask

/**
 * The configuration schema comes from the CommandLineTask serializer.
 */
internal val RunnerEntryPointSchema: () -> ConfigurationType = {
  defineSchemaByClass(CommandLineTask.serializer())
}
