// Stand-in for the platform's async utilities (fleet.util.async): only what the ship launcher calls.
package fleet.util.async

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

class Resource<T>(val block: suspend (consumer: suspend (T) -> Unit) -> Unit)

/**
 * A resource handed to [consumer] by block.
 */
fun <T> resource(block: suspend (consumer: suspend (T) -> Unit) -> Unit): Resource<T> = Resource(block)

class AsyncResource<T>(val job: Job, val value: Deferred<T>)

/**
 * Starts the resource in the background and hands over its value at once as a Deferred, which a
 * failure completes exceptionally.
 */
context(scope: CoroutineScope)
fun <T> Resource<T>.async(): AsyncResource<T> {
  val value = CompletableDeferred<T>()
  val job = scope.launch {
    try {
      block { value.complete(it); awaitCancellation() }
    }
    catch (e: Throwable) {
      value.completeExceptionally(e)
      throw e
    }
  }
  return AsyncResource(job, value)
}

/**
 * Runs body with the resource's value, then stops the resource.
 */
suspend fun <T, R> AsyncResource<T>.use(body: suspend (Deferred<T>) -> R): R = job.use { body(value) }

/**
 * Runs body, then cancels and joins the job.
 */
suspend fun <R> Job.use(body: suspend () -> R): R {
  try {
    return body()
  }
  finally {
    cancelAndJoin()
  }
}
