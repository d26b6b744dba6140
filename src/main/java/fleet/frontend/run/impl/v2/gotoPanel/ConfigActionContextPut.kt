package fleet.frontend.run.impl.v2.gotoPanel

import noria.model.ActionContext

/**
 * Makes the config to add visible to actions under configDataKey.
 */
private class ConfigActionContextPut(private val config: ConfigToAdd) : (ActionContext) -> ActionContext {
  override fun invoke(ac: ActionContext): ActionContext = ac.put(configDataKey, config)
}

/** What a goto panel opened to add [config] to a run.json is given: its action context with [config] in it. */
internal fun AddConfigToRunJsonPanelAction(config: ConfigToAdd): (ActionContext) -> ActionContext = ConfigActionContextPut(config)
