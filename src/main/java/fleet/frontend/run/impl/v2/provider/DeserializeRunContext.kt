/*
 * Turns a serialized run context into a map from requirement keys to their values, keeping only
 * the keys that read without error. MaintainCollectorsContextMapper builds one
 * DeserializeRunContext from the key set and forwards each call to it.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.frontend.run.api.v2.RunContextKey
import fleet.util.openmap.SerializableOpenMap

private class DeserializeRunContext(private val allRequirementKeys: Set<RunContextKey<*>>) : (SerializableOpenMap<RunContextDomain>) -> Map<RunContextKey<*>, Any> {
  override fun invoke(original: SerializableOpenMap<RunContextDomain>): Map<RunContextKey<*>, Any> = buildMap {
    for (key in allRequirementKeys) {
      // Each key is read on its own, so a value that fails to deserialize is logged at debug level
      // and dropped while the other keys still go in. A key whose read gives null is also left out
      // by the ?.let below.
      runCatching {
        original[key.key]
      }.onFailure {
        ProvidedTaskCollectorsWorker.logger.debug(it) { "Failed to deserialize task provider context key ${key.key.key} with value ${original.rawMap[key.key.key]}" }
      }.getOrNull()?.let { put(key, it) }
    }
  }
}

/** The values of the requirement keys in a run context. */
internal class MaintainCollectorsContextMapper(allRequirementKeys: Set<RunContextKey<*>>) : (SerializableOpenMap<RunContextDomain>) -> Map<RunContextKey<*>, Any> {
  private val deserialize = DeserializeRunContext(allRequirementKeys)

  override fun invoke(runContext: SerializableOpenMap<RunContextDomain>): Map<RunContextKey<*>, Any> = deserialize(runContext)
}
