/*
 * Supplies a ShipLauncher for a bundle by delegating to shipLauncherWithHttpClient inside a
 * tracing span named withShipLauncher.
 */
package fleet.ship

import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipLauncherProvider
import fleet.tracing.spannedScope
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope

class ShipLauncherProviderImpl : ShipLauncherProvider {
  companion object {
    /**
     * A single logger held in the companion object, shared by all instances.
     */
    val logger: KLogger = KLoggers.logger(ShipLauncherProviderImpl::class)
  }

  override suspend fun withShipLauncher(shipBundle: ShipBundle, body: suspend CoroutineScope.(ShipLauncher) -> Unit) {
    // The span stays open while shipLauncherWithHttpClient runs, so the work it does with body is
    // traced under it.
    spannedScope("withShipLauncher") {
      shipLauncherWithHttpClient(shipBundle = shipBundle, body = body)
    }
  }
}
