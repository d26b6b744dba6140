/*
 * A rhizomedb entity holding a run config schema's descriptor holder and a nested string-keyed map
 * of JSON default values. Both properties are delegated to required transient attributes declared
 * in the companion entity type.
 */
package fleet.frontend.run.impl.config

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.schema.common.api.internal.DescriptorHolder
import kotlinx.serialization.json.JsonElement

data class RunConfigSchemaEntity(override val eid: EID) : Entity {

  val descriptorHolder: DescriptorHolder by descriptorHolderAttr

  val defaultValues: Map<String, Map<String, JsonElement>> by defaultValuesAttr

  companion object : EntityType<RunConfigSchemaEntity>(RunConfigSchemaEntity::class, ::RunConfigSchemaEntity) {

    internal val descriptorHolderAttr = requiredTransient<DescriptorHolder>("descriptorHolder")

    internal val defaultValuesAttr = requiredTransient<Map<String, Map<String, JsonElement>>>("defaultValues")
  }
}
