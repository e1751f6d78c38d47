// Stand-in for the platform's tracing (fleet.tracing): spans are named, not recorded.
package fleet.tracing

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Runs block inside the span [name].
 */
inline fun <T> span(name: String, block: () -> T): T = block()

/**
 * Runs body in a scope named after the span [name].
 */
suspend fun <T> spannedScope(name: String, body: suspend CoroutineScope.() -> T): T = withContext(CoroutineName(name), body)
