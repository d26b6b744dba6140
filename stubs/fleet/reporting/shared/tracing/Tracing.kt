// Stand-in for the host's tracing (fleet.reporting.shared.tracing): a span is a named coroutine.
package fleet.reporting.shared.tracing

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

suspend fun <T> spannedScope(name: String, body: suspend CoroutineScope.() -> T): T = withContext(CoroutineName(name), body)
