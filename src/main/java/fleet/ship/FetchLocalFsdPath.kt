/*
 * Resolves a ship bundle to a local Fsd path through the code cache.
 */
package fleet.ship

import fleet.bundles.CoordinatesResolution
import fleet.codecache.CodeCache
import fleet.dock.api.ShipBundle
import java.nio.file.Path

internal suspend fun fetchLocalFsdPath(codeCache: CodeCache, shipBundle: ShipBundle): Path {
  // The cast throws ClassCastException if the cache does not implement CoordinatesResolution.
  return (codeCache as CoordinatesResolution).fetchLocalFsd(shipBundle)
}
