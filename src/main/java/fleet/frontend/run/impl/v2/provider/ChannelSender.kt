/*
 * Adapts a producer's channel into a flow collector that forwards each emitted list of task
 * updates.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.frontend.run.api.v2.TaskUpdate
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

class ChannelSender(private val channel: ProducerScope<List<TaskUpdate>>) : FlowCollector<List<TaskUpdate>> {
  override suspend fun emit(value: List<TaskUpdate>) {
    channel.send(value)
  }
}
