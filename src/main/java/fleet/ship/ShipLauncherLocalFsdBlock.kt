/*
 * Wraps a ship bundle and its shared services as a ShipLauncher, then runs a caller-supplied block
 * with that launcher. Each withShip call finds the bundle's launcher for the requested ship type,
 * decodes the parameters, builds a code cache for the bundle version, and hands everything to
 * launchShip. All of this runs inside a tracing span.
 */
package fleet.ship

import fleet.codecache.CodeCache
import fleet.codecache.CodeCachePath
import fleet.codecache.ModuleLayerLoader
import fleet.common.region.RegionSettingsContextElement
import fleet.dock.api.LocalStorage
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipType
import fleet.dock.connectors.region.RegionSettings
import fleet.net.HttpClientApi
import fleet.rpc.core.Serialization
import fleet.tracing.span
import fleet.tracing.spannedScope
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext

/**
 * Holds the services that every ship started through this launcher shares, so callers of withShip
 * only pass per-ship data.
 */
internal class ShipLauncherLocalFsdBlock(
  private val body: suspend CoroutineScope.(ShipLauncher) -> Unit,
  private val shipBundle: ShipBundle,
  private val httpClientFn: suspend () -> HttpClient,
  private val codeCachePaths: List<CodeCachePath>,
  private val httpClientApi: HttpClientApi,
  private val serialization: Serialization,
  private val regionSettings: RegionSettings,
  private val machineId: Deferred<String>?,
  private val moduleLayerLoader: ModuleLayerLoader,
) {
  /**
   * The launcher is only usable while body runs in the given scope.
   */
  suspend operator fun invoke(scope: CoroutineScope, localFsd: LocalFsd) {
    val launcher = object : ShipLauncher {
      override suspend fun withShip(shipType: ShipType, shipParams: ShipParams, transientShipParams: Map<String, Any?>, shipId: ShipId, body: suspend CoroutineScope.(Ship) -> Unit) {
        // Local storage of each ship is namespaced by its id
        LocalStorage.withPrefix(shipId.id) {
          spannedScope("ship ${shipType.type}(${shipId.id})") {
            val typedShipLauncher = shipBundle.findLauncher(shipType)
            // Parameters are decoded against the typed launcher that was just resolved, so the
            // ship type determines how shipParams are read.
            val config = span("decode shipParams") { ShipConfigDecoder(typedShipLauncher, shipParams)() }
            val shipVersion = shipBundle.shipBundleDescriptor.version.version
            // A fresh code cache is built per ship; its params block receives the machine id and
            // the bundle version.
            val shipSignedCodeCache = CodeCache(httpClientFn, codeCachePaths, params = { shipSignedCodeCacheParams(machineId, shipVersion) })
            // launchShip and the ship body see the HTTP API, serialization and region settings
            // through the coroutine context.
            val context = httpClientApi + serialization + RegionSettingsContextElement(regionSettings)
            withContext(context) {
              launchShip(
                launcher = typedShipLauncher,
                config = config,
                transientShipParams = transientShipParams,
                shipId = shipId,
                localFsd = localFsd,
                shipSignedCodeCache = shipSignedCodeCache,
                shipBundle = shipBundle,
                moduleLayerLoader = moduleLayerLoader,
                body = body
              )
            }
          }
        }
      }
    }
    scope.body(launcher)
  }
}
