/*
 * Suspends until the deferred trust manager is ready, then returns it.
 */
package fleet.ship

import javax.net.ssl.TrustManager
import kotlinx.coroutines.Deferred

internal suspend fun awaitTrustManager(trustManagerDeferred: Deferred<TrustManager>): TrustManager = trustManagerDeferred.await()
