/*
 * Loads the current file's run configuration in the background and sends the channel one "Run
 * Current File" item, or null when no configuration results.
 */
package fleet.frontend.run.impl

import fleet.common.document.DocumentEntity
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.withTimeoutOrNull

private suspend fun CoroutineScope.collectCurrentFileGood(
  channel: ProducerScope<GotoRunItem.Good?>,
  pluginScope: PluginScope,
  currentFile: Triple<DocumentEntity, Long, Boolean>,
) {
  val currentFileDeferred = async { currentFile.loadRunConfig() }
  // Waits at most 500 ms for the load. If it is slower, a null is sent first so the consumer shows
  // no item meanwhile, and then the load is awaited to the end.
  val dispatchedItem = (withTimeoutOrNull(500) { currentFileDeferred.await() } ?: run {
    channel.send(null) // No good item to show at the moment
    currentFileDeferred.await()
  })?.let {
    it.run {
      // The run tool label is the configuration's own presentation title.
      GotoRunItem.Good(
        runConf = it,
        pluginScope = pluginScope,
        title = "Run Current File",
        subtitle = "Run Current File",
        runTool = presentation().title
      )
    }
  }
  channel.send(dispatchedItem)
}
