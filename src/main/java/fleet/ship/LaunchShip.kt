/*
 * Forwards every launch argument unchanged to the launcher's withShip, narrowing the code cache to
 * CoordinatesResolution on the way.
 */
package fleet.ship

import fleet.bundles.CoordinatesResolution
import fleet.codecache.CodeCache
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import kotlinx.coroutines.CoroutineScope

/**
 * The cast throws ClassCastException before withShip is called when the cache lacks
 * CoordinatesResolution; body receives the Ship as its parameter.
 */
internal suspend fun launchShip(launcher: TypedShipLauncher<Any>, config: Any, transientShipParams: Map<String, Any?>, shipId: ShipId, localFsd: LocalFsd, shipSignedCodeCache: CodeCache, moduleLayerLoader: ModuleLayerLoader, shipBundle: ShipBundle, body: suspend CoroutineScope.(ship: Ship) -> Unit) = launcher.withShip(config, transientShipParams, shipId, localFsd, shipSignedCodeCache as CoordinatesResolution, moduleLayerLoader, shipBundle, body)
