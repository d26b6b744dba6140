// Stand-in for the host's coroutine helpers (fleet.util.async): resources, catching, use.
package fleet.util.async

import kotlinx.coroutines.*
import kotlinx.coroutines.channels.SendChannel
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.min

/** Proof that a resource was used: the only thing a resource's consumer returns. */
object Consumed

/** A value that exists while its consumer runs, and is released afterwards. */
fun interface Resource<out T> {
  suspend fun create(consumer: suspend (T) -> Consumed): Consumed
}

fun <T> resource(body: suspend CoroutineScope.(suspend (T) -> Consumed) -> Consumed): Resource<T> =
  Resource { consumer -> coroutineScope { body(consumer) } }

fun <T> resourceOf(value: T): Resource<T> = Resource { it(value) }

/** Runs [body] with the resource's value. */
suspend fun <T, R> Resource<T>.use(body: suspend CoroutineScope.(T) -> R): R {
  var result: Result<R>? = null
  create { value ->
    result = runCatching { coroutineScope { body(value) } }
    Consumed
  }
  return result!!.getOrThrow()
}

/** Runs [body], then cancels this job. */
suspend fun <R> Job.use(body: suspend () -> R): R =
  try {
    body()
  }
  finally {
    cancel()
  }

/** Runs [body], then closes this channel. */
suspend fun <T, R> SendChannel<T>.use(body: suspend () -> R): R {
  var cause: Throwable? = null
  try {
    return body()
  }
  catch (e: Throwable) {
    cause = e
    throw e
  }
  finally {
    close(cause?.takeIf { it !is CancellationException })
  }
}

/** Like runCatching, but cancellation is passed on. */
inline fun <T> catching(body: () -> T): Result<T> =
  try {
    Result.success(body())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }

/** Runs [body] in a scope whose children fail alone. */
suspend fun <T> withSupervisor(body: suspend CoroutineScope.(CoroutineScope) -> T): T = supervisorScope { body(this) }

/** Delays between retries: the one after [currentDelay]. */
fun interface DelayStrategy {
  fun nextDelay(currentDelay: Long): Long

  companion object {
    fun exponential(minDelay: Long, maxDelay: Long): DelayStrategy =
      DelayStrategy { current -> min(maxDelay, maxOf(minDelay, current * 2)) }
  }
}

/** Runs [body] with a scope and this job, then cancels the job. */
suspend fun <R> Job.use(body: suspend (CoroutineScope, Job) -> R): R = use { coroutineScope { body(this, this@use) } }
