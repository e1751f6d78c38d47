/*
 * Maps an optional, possibly null machine id to a string map of code cache parameters, fixing the
 * second argument to null.
 */
package fleet.ship

import fleet.codecache.codeCacheParams
import kotlinx.coroutines.Deferred

internal suspend fun loadCodeCacheParams(machineId: Deferred<String>?): Map<String, String> {
  return codeCacheParams(machineId, null)
}
