/*
 * Builds the code cache parameter map for a ship version, with an optional machine id.
 */
package fleet.ship

import fleet.codecache.codeCacheParams
import kotlinx.coroutines.Deferred

internal suspend fun shipSignedCodeCacheParams(machineId: Deferred<String>?, shipVersion: String): Map<String, String> = codeCacheParams(machineId, shipVersion)
