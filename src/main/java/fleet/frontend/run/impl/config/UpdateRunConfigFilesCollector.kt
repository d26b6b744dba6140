/*
 * Sits between a stream of matches and a downstream collector. For each match, it parses the
 * document text inside the match and passes on a triple in which the parsed config replaces the
 * raw text.
 */
package fleet.frontend.run.impl.config

import andel.text.Text
import andel.text.charSequence
import fleet.common.run.impl.RunConfigDocumentEntity
import fleet.kernel.rete.Match
import fleet.kernel.rete.withMatch
import fleet.schema.common.api.internal.DescriptorHolder
import fleet.util.cancellationToken
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.job

// Parses the matched run config document and forwards only configs that parsed successfully.
class UpdateRunConfigFilesCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<Match<Triple<RunConfigDocumentEntity, DescriptorHolder, Text>>> {
  override suspend fun emit(value: Match<Triple<RunConfigDocumentEntity, DescriptorHolder, Text>>) {
    // A null from getOrNull, whether from the match or from a failed parse, means nothing is
    // emitted for this value.
    val transformed = withMatch(value) { (config: RunConfigDocumentEntity, descriptorHolder: DescriptorHolder, text: Text) ->
      val parsedConfig = parseRunConfig(text.view().charSequence(), cancellationToken(coroutineContext.job))
      parsedConfig?.let { Triple(config, descriptorHolder, it) }
    }.getOrNull()
    if (transformed != null) {
      // The cast is unchecked, so callers must choose T as the triple built above.
      downstream.emit(transformed as T)
    }
  }
}
