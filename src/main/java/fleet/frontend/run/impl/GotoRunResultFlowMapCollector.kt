/*
 * Flow collector that unwraps each incoming Match and emits only its value to the downstream
 * collector, in order.
 */
package fleet.frontend.run.impl

import fleet.kernel.rete.Match
import kotlinx.coroutines.flow.FlowCollector

private class GotoRunResultFlowMapCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<Match<T>> {
  override suspend fun emit(value: Match<T>) {
    downstream.emit(value.value)
  }
}
