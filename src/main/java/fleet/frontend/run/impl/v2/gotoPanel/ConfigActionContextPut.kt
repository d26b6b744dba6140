package fleet.frontend.run.impl.v2.gotoPanel

import noria.model.ActionContext

/**
 * Makes the config to add visible to actions under configDataKey.
 */
private class ConfigActionContextPut(private val config: ConfigToAdd) : (ActionContext) -> ActionContext {
  override fun invoke(ac: ActionContext): ActionContext = ac.put(configDataKey, config)
}
