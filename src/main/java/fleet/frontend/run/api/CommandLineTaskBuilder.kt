/*
 * Gives a run task the terminal icon and the command-line task schema.
 */
package fleet.frontend.run.api

import fleet.frontend.icons.IconKeys

internal val CommandLineTaskBuilder: RunTaskBuilder.() -> Unit = {
  icon = IconKeys.terminal
  schemaBuilder(CommandLineTaskSchema)
}
