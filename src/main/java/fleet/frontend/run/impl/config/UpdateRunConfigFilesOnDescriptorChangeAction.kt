/*
 * Exposes updateRunConfigFilesOnDescriptorChange as a singleton suspending no-argument action.
 */
package fleet.frontend.run.impl.config

object UpdateRunConfigFilesOnDescriptorChangeAction : (suspend () -> Unit) by ({updateRunConfigFilesOnDescriptorChange()})
