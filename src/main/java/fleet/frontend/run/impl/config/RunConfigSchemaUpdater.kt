/*
 * Writes the given schema descriptor and per-type default values into the run configuration schema
 * entity inside a database change, creating that entity on first use. Both attributes are written
 * in the same change.
 */
package fleet.frontend.run.impl.config

import com.jetbrains.rhizomedb.ChangeScope
import fleet.schema.common.api.internal.DescriptorHolder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonElement

internal class RunConfigSchemaUpdater(
  private val descriptor: SerialDescriptor,
  private val defaultValues: Map<String, Map<String, JsonElement>>,
) : (ChangeScope) -> Unit {

  override fun invoke(change: ChangeScope) {
    // Guarded so the message is only produced when tracing is enabled.
    if (RunConfigSchemaLogger.logger.isTraceEnabled) {
      RunConfigSchemaLogger.logger.trace { "Updating the run configurations schema" }
    }
    val schemaEntity = RunConfigSchemaEntity.singleOrNull()
    // Updating the existing entity instead of always creating one keeps a single schema entity for
    // the singleOrNull lookups.
    if (schemaEntity != null) {
      change.set(schemaEntity, RunConfigSchemaEntity.descriptorHolderAttr, DescriptorHolder(descriptor))
      change.set(schemaEntity, RunConfigSchemaEntity.defaultValuesAttr, defaultValues)
    }
    else {
      change.new(RunConfigSchemaEntity) {
        it[RunConfigSchemaEntity.descriptorHolderAttr] = DescriptorHolder(descriptor)
        it[RunConfigSchemaEntity.defaultValuesAttr] = defaultValues
      }
    }
  }
}
