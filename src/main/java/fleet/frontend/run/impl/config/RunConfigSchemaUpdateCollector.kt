/*
 * Acts as a flow sink: each emitted triple holds a run config document, a schema descriptor holder
 * and the root name and configs already parsed from that document. These are passed to
 * commitRunConfig inside one change block, with a trace entry naming the document's file address.
 */
package fleet.frontend.run.impl.config

import fleet.common.document.documentFileEntity
import fleet.common.run.impl.RunConfigDocumentEntity
import fleet.kernel.change
import fleet.schema.common.api.internal.DescriptorHolder
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

// Re-commits a parsed run config once its schema descriptor is available.
object RunConfigSchemaUpdateCollector : FlowCollector<Triple<RunConfigDocumentEntity, DescriptorHolder, Pair<String?, List<JsonObject>>>> {
  override suspend fun emit(value: Triple<RunConfigDocumentEntity, DescriptorHolder, Pair<String?, List<JsonObject>>>) {
    val (runDocument, descriptorHolder, parsedConfigs) = value
    val (rootName, configs) = parsedConfigs

    // Emissions that arrive before the holder has a descriptor are dropped, so nothing is logged
    // or committed for them.
    val descriptor = descriptorHolder.descriptor ?: return

    change {
      RunConfigSchemaLogger.logger.trace {
        "Reloading ${runDocument.document.documentFileEntity?.fileAddress} after the descriptor change"
      }
      commitRunConfig(descriptor, runDocument, rootName, configs)
    }
  }
}
