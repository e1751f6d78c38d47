// Stand-in for the platform's fleet.bundles package: only what the ship launcher calls.
package fleet.bundles

import fleet.dock.api.ShipBundle
import java.nio.file.Path

/**
 * Resolves a bundle's artifacts to local files.
 */
interface CoordinatesResolution {
  /**
   * Returns the local path of the bundle's fsd program, fetching it when it is not there yet.
   */
  suspend fun fetchLocalFsd(bundle: ShipBundle): Path
}
