/*
 * Builds everything a ship launcher needs from the caller's coroutine context and hands it to
 * withFsdContext. Proxy settings, trust manager, dock paths, dock identity and machine id are read
 * from the context. The function throws IllegalArgumentException when the trust manager, dock
 * paths, identity or a required path is missing. Inside the HTTP client API it sets up a code
 * cache over the bundled and regular cache paths, serialization, a module layer loader and region
 * settings. It then starts loading the bundle into the code cache and fetching the local FSD path
 * in parallel, both passed to withFsdContext.
 */
package fleet.ship

import fleet.codecache.CodeCache
import fleet.codecache.CodeCachePath
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.DockIdentity
import fleet.dock.api.DockPaths
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLauncher
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.machineId
import fleet.dock.connectors.proxySettings
import fleet.dock.connectors.trustManager
import fleet.net.withHttpClientApi
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.async.use
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

context(coroutineScope: CoroutineScope)
internal suspend fun shipLauncherWithHttpClient(shipBundle: ShipBundle, body: suspend CoroutineScope.(ShipLauncher) -> Unit) {
  // Proxy settings are optional; when absent, no proxy reader is passed to withHttpClientApi.
  val userProxySettings = coroutineScope.coroutineContext[proxySettings]?.value
  // The trust manager is required and is checked before any HTTP client API is created.
  val userTrustManager = coroutineScope.coroutineContext[trustManager]?.value
                         ?: throw IllegalArgumentException("trust manager is missing on the context")
  // Both readers are lambdas, so the proxy configuration and trust manager are read when the HTTP
  // client API asks for them.
  withHttpClientApi(userProxySettings?.let { proxy -> { readProxyConfiguration(proxy) } }, { awaitTrustManager(userTrustManager) }) { httpClientApi ->
    val dockPaths = coroutineContext[DockPaths] ?: throw IllegalArgumentException("dock paths is missing on the context")
    // The bundled code cache is read-only; the regular one is managed by the code cache.
    val codeCachePaths = listOfNotNull(
      dockPaths.getPath(DockPathKeys.bundledCodeCachePath)?.let { CodeCachePath(it, managesPath = false) },
      dockPaths.getPath(DockPathKeys.codeCachePath)?.let { CodeCachePath(it, managesPath = true) },
    )
    // Logs, caches and config paths are required and each throws on absence; the config path is
    // checked only after serialization is created.
    val logsPath = dockPaths.getPath(DockPathKeys.logsPath) ?: throw IllegalArgumentException("logs path is not set")
    val cachesPath = dockPaths.getPath(DockPathKeys.cachesPath) ?: throw IllegalArgumentException("caches path is not set")
    val serialization = span("Serialization(CommonSerializersModule)") { createSerialization() }
    val configPath = dockPaths.getPath(DockPathKeys.configPath) ?: throw IllegalArgumentException("config path is not set")
    // httpClientFn calls fetchHttpClient each time it runs and is shared by the code cache and
    // withFsdContext.
    val httpClientFn: suspend () -> HttpClient = { fetchHttpClient(httpClientApi) }
    val dockIdentity = coroutineContext[DockIdentity] ?: throw IllegalArgumentException("no DockIdentity on coroutine context")
    // May be null; the same deferred goes to the code cache params and to withFsdContext.
    val deferredMachineId = coroutineContext[machineId]?.value
    // Without a machine id on the context, the params carry none.
    val codeCache = CodeCache(httpClientFn, codeCachePaths, params = { loadCodeCacheParams(deferredMachineId) })
    val moduleLayerLoader: ModuleLayerLoader = span("moduleLayerLoader") { selectModuleLayerLoader() }
    val regionSettings = spannedScope("contextRegionSettingsOrFallback") { loadRegionSettings() }
    async {
      codeCache.load(shipBundle)
    }.use {
      // The FSD path is fetched in its own async, alongside the bundle load, and withFsdContext
      // runs inside use on the load's deferred.
      withFsdContext(
        fsdPathDeferred = async { fetchLocalFsdPath(codeCache, shipBundle) },
        body = body,
        serialization = serialization,
        logsPath = logsPath,
        cachesPath = cachesPath,
        configPath = configPath,
        dockIdentity = dockIdentity,
        shipBundle = shipBundle,
        httpClientFn = httpClientFn,
        codeCachePaths = codeCachePaths,
        httpClientApi = httpClientApi,
        regionSettings = regionSettings,
        machineId = deferredMachineId,
        moduleLayerLoader = moduleLayerLoader,
      )
    }
  }
}
