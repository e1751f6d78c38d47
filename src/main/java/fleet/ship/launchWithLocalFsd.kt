/*
 * Runs a ship launch inside withLocalFsd. The fsd path and the logs, caches and config paths are
 * forwarded, and the logs and caches paths are also passed as additional export paths. A host id
 * is derived from the dock identity, and every other launch argument is packed into a
 * ShipLauncherLocalFsdBlock that serves as the block.
 */
package fleet.ship

import fleet.api.HostId
import fleet.codecache.CodeCachePath
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.DockIdentity
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLauncher
import fleet.dock.connectors.region.RegionSettings
import fleet.net.HttpClientApi
import fleet.rpc.core.Serialization
import fleet.util.UID
import io.ktor.client.HttpClient
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * machineId may be null and is forwarded unchanged; this function returns only once withLocalFsd
 * returns.
 */
suspend fun CoroutineScope.launchWithLocalFsd(
  fsdPathDeferred: Deferred<Path>,
  logsPath: Path,
  cachesPath: Path,
  configPath: Path,
  dockIdentity: DockIdentity,
  body: suspend CoroutineScope.(ShipLauncher) -> Unit,
  shipBundle: ShipBundle,
  httpClientFn: suspend () -> HttpClient,
  codeCachePaths: List<CodeCachePath>,
  httpClientApi: HttpClientApi,
  serialization: Serialization,
  regionSettings: RegionSettings,
  machineId: Deferred<String>?,
  moduleLayerLoader: ModuleLayerLoader,
) {
  // logsPath and cachesPath appear both as their own arguments and, in that order, in
  // additionalExportPaths. For example, a dock host id that renders as abc yields the string
  // abc-local.
  withLocalFsd(
    fsdPathDeferred = fsdPathDeferred,
    logsPath = logsPath,
    cachesPath = cachesPath,
    configPath = configPath,
    additionalExportPaths = listOf(logsPath, cachesPath),
    // the local fsd runs under its own host id, derived from the dock's one
    hostId = HostId(UID.fromString("${dockIdentity.hostId}-local")),
    block = ShipLauncherLocalFsdBlock(
      body = body,
      shipBundle = shipBundle,
      httpClientFn = httpClientFn,
      codeCachePaths = codeCachePaths,
      httpClientApi = httpClientApi,
      serialization = serialization,
      regionSettings = regionSettings,
      machineId = machineId,
      moduleLayerLoader = moduleLayerLoader)
  )
}
