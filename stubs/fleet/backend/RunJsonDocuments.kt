// Stand-in for the workspace server's run.json documents: the `.fleet/run.json` of each project root
// (there at boot or created later) is opened as a shared document, marked for the run model (v1 and
// v2), and the v2 tasks are kept in step with the document's text.
package fleet.backend

import andel.text.charSequence
import com.jetbrains.rhizomedb.entity
import fleet.api.resolveChild
import fleet.common.document.openDocument
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.impl.RunConfigDocumentEntity
import fleet.common.run.impl.config.readFleetJsonRunConfiguration
import fleet.common.run.impl.config.string
import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.common.run.impl.v2.updateRunJsonTasks
import fleet.kernel.change
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import fleet.util.cancellationToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.nio.file.Files
import java.nio.file.Path

/** Serves the run.json documents of the workspace's project roots in [scope]. */
fun startRunJsonDocuments(scope: CoroutineScope) = scope.launch {
  each(SharedProjectRootEntity).launchOnEach { root ->
    val file = root.fileAddress.resolveChild(".fleet/run.json")
    while (!Files.isRegularFile(Path.of(file.path.value))) delay(300)
    val document = openDocument(file)
    val configurations = change {
      entity(RunConfigDocumentEntity.documentAttr, document) ?: new(RunConfigDocumentEntity) { it[RunConfigDocumentEntity.documentAttr] = document }
      entity(RunJsonConfigurationsEntity.documentAttr, document)
      ?: new(RunJsonConfigurationsEntity) { it[RunJsonConfigurationsEntity.documentAttr] = document }
    }
    query { configurations.document.text }.collectLatest { text ->
      val json = readFleetJsonRunConfiguration(text.view().charSequence(), cancellationToken(coroutineContext.job)) ?: return@collectLatest
      change {
        configurations[RunJsonConfigurationsEntity.configNameAttr] = json.string("name")
        updateRunJsonTasks(configurations, (json["configurations"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>())
      }
    }
  }
}
