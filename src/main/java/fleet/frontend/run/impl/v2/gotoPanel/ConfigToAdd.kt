package fleet.frontend.run.impl.v2.gotoPanel

import kotlinx.serialization.json.JsonObject

/**
 * Dependencies are themselves ConfigToAdd values, so they can nest to any depth.
 */
data class ConfigToAdd(val json: JsonObject, val dependencies: List<ConfigToAdd>)
