/*
 * Calls launchWithLocalFsd inside withContext, passing every parameter through by position in the
 * same order. The serialization therefore reaches the launch twice: as a context element and as an
 * explicit argument that ends up in ShipLauncherLocalFsdBlock.
 */
package fleet.ship

import fleet.codecache.CodeCachePath
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.DockIdentity
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLauncher
import fleet.dock.connectors.region.RegionSettings
import fleet.net.HttpClientApi
import fleet.rpc.core.Serialization
import io.ktor.client.HttpClient
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext

/**
 * The parameter list matches launchWithLocalFsd's exactly, so adding or reordering a parameter
 * there needs the same change here, because the call below passes arguments by position.
 */
suspend fun CoroutineScope.withFsdContext(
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
  // the serialization is installed as a coroutine context element
  withContext(serialization) {
    launchWithLocalFsd(
      fsdPathDeferred,
      logsPath,
      cachesPath,
      configPath,
      dockIdentity,
      body,
      shipBundle,
      httpClientFn,
      codeCachePaths,
      httpClientApi,
      serialization,
      regionSettings,
      machineId,
      moduleLayerLoader
    )
  }
}
