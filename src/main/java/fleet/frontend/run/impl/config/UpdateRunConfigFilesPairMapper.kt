/*
 * Turns a run config entity and its descriptor holder into a triple that adds the entity's current
 * document text, which is the shape UpdateRunConfigFilesCollector parses.
 */
package fleet.frontend.run.impl.config

import andel.text.Text
import fleet.common.run.impl.RunConfigDocumentEntity
import fleet.schema.common.api.internal.DescriptorHolder

data object UpdateRunConfigFilesPairMapper : (Pair<RunConfigDocumentEntity, DescriptorHolder>) -> Triple<RunConfigDocumentEntity, DescriptorHolder, Text> {
  override fun invoke(pair: Pair<RunConfigDocumentEntity, DescriptorHolder>) =
    pair.first.document.text.let { text ->
      Triple(pair.first, pair.second, text)
    }
}
