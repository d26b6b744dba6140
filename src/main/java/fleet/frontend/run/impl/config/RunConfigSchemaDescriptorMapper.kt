/*
 * Maps a possibly absent schema entity to its descriptor holder, giving null when the entity is
 * null.
 */
package fleet.frontend.run.impl.config

import fleet.schema.common.api.internal.DescriptorHolder

object RunConfigSchemaDescriptorMapper : (RunConfigSchemaEntity?) -> DescriptorHolder? {
  override fun invoke(runSchemaEntity: RunConfigSchemaEntity?): DescriptorHolder? {
    return runSchemaEntity?.descriptorHolder
  }
}
