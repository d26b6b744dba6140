/*
 * Adapts a flow of task descriptor lists into a flow of task update lists: each list the source
 * emits is parsed with the stored context builder and emitted downstream in order.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.frontend.run.api.v2.RunContextBuilder
import fleet.frontend.run.api.v2.TaskUpdate
import fleet.protocol.run.v2.RunTaskDescriptor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AsUpdatesFlowMap(
  val source: Flow<List<RunTaskDescriptor>>,
  val contextBuilder: RunContextBuilder.() -> Unit,
): Flow<List<TaskUpdate>> {
  override suspend fun collect(collector: FlowCollector<List<TaskUpdate>>) {
    source.collect { incoming ->
      collector.emit(incoming.parse(contextBuilder))
    }
  }
}
