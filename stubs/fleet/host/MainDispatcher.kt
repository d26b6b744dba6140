// Stand-in for the host's UI thread: `Dispatchers.Main` runs on one thread of its own.
package fleet.host

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.internal.MainDispatcherFactory
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext

private val uiThread = Executors.newSingleThreadExecutor { Thread(it, "host-ui").apply { isDaemon = true } }.asCoroutineDispatcher()

private object HostMainDispatcher : MainCoroutineDispatcher() {
  // Immediate here still dispatches, even on host-ui; Android's and Swing's run inline on their UI
  // thread.
  override val immediate: MainCoroutineDispatcher get() = this
  override fun dispatch(context: CoroutineContext, block: Runnable) = uiThread.dispatch(context, block)
}

@OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)
class HostMainDispatcherFactory : MainDispatcherFactory {
  override val loadPriority: Int get() = 0
  override fun createDispatcher(allFactories: List<MainDispatcherFactory>): MainCoroutineDispatcher = HostMainDispatcher
}
