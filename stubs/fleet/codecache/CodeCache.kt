// Stand-in for the platform's code cache (fleet.codecache): only what the ship launcher calls.
package fleet.codecache

import fleet.bundles.CoordinatesResolution
import fleet.dock.api.ShipBundle
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CodeCachePath(val path: Path, val managesPath: Boolean)

/**
 * Finds a bundle's files in [paths], first hit wins, and downloads a missing one into the managed
 * path, with [params] as query parameters.
 */
class CodeCache(
  private val httpClient: suspend () -> HttpClient,
  private val paths: List<CodeCachePath>,
  private val params: suspend () -> Map<String, String>,
) : CoordinatesResolution {
  private val downloads = Mutex()

  /**
   * Fetches the bundle's files into the cache.
   */
  suspend fun load(bundle: ShipBundle) {
    fetchLocalFsd(bundle)
  }

  override suspend fun fetchLocalFsd(bundle: ShipBundle): Path = downloads.withLock {
    val address = bundle.shipBundleDescriptor.fsdAddress
    val name = address.substringAfterLast('/')
    paths.map { it.path.resolve(name) }.firstOrNull { Files.exists(it) }
    ?: download(address, paths.first { it.managesPath }.path.resolve(name))
  }

  private suspend fun download(address: String, target: Path): Path {
    val response = httpClient().get(address) { params().forEach { (key, value) -> parameter(key, value) } }
    check(response.status.isSuccess()) { "$address: ${response.status}" }
    val part = Files.write(Files.createTempFile(target.parent, "${target.fileName}", ".part"), response.readRawBytes())
    part.toFile().setExecutable(true)
    return Files.move(part, target, StandardCopyOption.ATOMIC_MOVE)
  }
}

/**
 * Code cache parameters: the machine id and the ship version, those that are present.
 */
suspend fun codeCacheParams(machineId: Deferred<String>?, shipVersion: String?): Map<String, String> = buildMap {
  machineId?.let { put("machineId", it.await()) }
  shipVersion?.let { put("shipVersion", it) }
}

data class ModuleLayerLoader(val mode: String) {
  companion object {
    val test = ModuleLayerLoader("test")

    /**
     * A new production loader.
     */
    fun production(): ModuleLayerLoader = ModuleLayerLoader("production")
  }
}
