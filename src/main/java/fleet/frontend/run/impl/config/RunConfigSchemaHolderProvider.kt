/*
 * Maps a file address to the run configuration schema's descriptor holder, giving one only for run
 * config files.
 */
package fleet.frontend.run.impl.config

import fleet.api.FileAddress
import fleet.frontend.run.impl.isRunConfig
import fleet.schema.common.api.internal.DescriptorHolder

internal object RunConfigSchemaHolderProvider : (FileAddress) -> DescriptorHolder? {
  override fun invoke(fileAddress: FileAddress): DescriptorHolder? {
    return if (fileAddress.isRunConfig) {
      // Also null here when singleOrNull finds no single schema entity to read from.
      RunConfigSchemaEntity.singleOrNull()?.descriptorHolder
    }
    else {
      null
    }
  }
}
