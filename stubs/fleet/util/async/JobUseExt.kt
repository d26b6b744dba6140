// Stand-in for the host's coroutine helpers (fleet.util.async): `use` of a job whose body gets the scope and the job.
package fleet.util.async

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

/** Runs [body] with a scope and this job, then cancels the job. */
suspend fun <R> Job.use(body: suspend (CoroutineScope, Job) -> R): R = use { coroutineScope { body(this, this@use) } }
