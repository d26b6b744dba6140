/*
 * Converts a run.json configurations entity to the file address of its document and back, so that
 * it can serve as the data of the run.json task provider context.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.common.document.DocumentFileEntity
import fleet.common.document.locationFileAddress
import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.util.serialization.DataSerializer
import fleet.frontend.run.api.v2.TaskProviderContext

private object RunJsonConfigSerializer : DataSerializer<RunJsonConfigurationsEntity, FileAddress>(FileAddress.serializer()) {
  override fun fromData(data: FileAddress): RunJsonConfigurationsEntity {
    // The lookup goes from address to document entity to configurations entity. requireNotNull
    // throws IllegalArgumentException if either step finds nothing.
    val document = requireNotNull(entity(DocumentFileEntity.fileAddressAttr, data)?.document)
    return requireNotNull(entity(RunJsonConfigurationsEntity.documentAttr, document))
  }

  override fun toData(value: RunJsonConfigurationsEntity): FileAddress {
    // Throws when the document has no location address.
    return requireNotNull(value.document.locationFileAddress)
  }
}

/** The context of the tasks of one run.json document. */
val runJsonContext: TaskProviderContext<RunJsonConfigurationsEntity> =
  TaskProviderContext("fleet.run/run-json", RunJsonConfigSerializer)
