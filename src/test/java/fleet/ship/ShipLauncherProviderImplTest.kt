/*
 * Runs ShipLauncherProviderImpl against a loopback HTTP server that serves the fsd program for
 * every path. The first test launches ships a and b of one type and checks the requests the code
 * cache made, the config each ship got, that both shared one fsd process that was stopped
 * afterwards, and the command line found in fsd.log. The second checks that a malformed config
 * throws SerializationException without reaching the launcher, and that a context missing its
 * trust manager or logs path fails with IllegalArgumentException and the matching message.
 * Launcher records its calls and asserts the context elements each ship runs with.
 */
package fleet.ship

import com.sun.net.httpserver.HttpServer
import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.common.region.RegionSettingsContextElement
import fleet.dock.api.BundleVersion
import fleet.dock.api.LocalStorage
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipBundleDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipType
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.trustManager
import fleet.net.HttpClientApi
import fleet.rpc.core.Serialization
import fleet.ship.example.dockContext
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

class ShipLauncherProviderImplTest {
  @Serializable
  data class Config(val name: String)

  /** Records what each ship was handed and fetches a file through the signed code cache. */
  class Launcher : TypedShipLauncher<Config> {
    override val shipType = ShipType("t")
    override val serializer = Config.serializer()
    /**
     * An entry is added only after the context checks and the per-ship fetch pass, so a ship that
     * fails before then adds nothing.
     */
    val launched = mutableListOf<Pair<Config, LocalFsd>>()

    override suspend fun withShip(
      shipParams: Config,
      transientShipParams: Map<String, Any?>,
      shipId: ShipId,
      localFsd: LocalFsd,
      coordinatesResolution: CoordinatesResolution,
      moduleLayerLoader: ModuleLayerLoader,
      shipBundle: ShipBundle,
      body: suspend CoroutineScope.(Ship) -> Unit,
    ) {
      val context = currentCoroutineContext()
      // Each ship must run with its own id as the local storage prefix.
      assertEquals(shipId.id, context[LocalStorage.Prefix]?.prefix)
      assertTrue(context[HttpClientApi] != null && context[Serialization] != null && context[RegionSettingsContextElement] != null)
      val descriptor = shipBundle.shipBundleDescriptor
      // Asks for fsd at a per-ship address, such as the server address plus -a for ship a; that
      // name is not in the cache yet, so each ship causes one download, which the request list
      // expects.
      coordinatesResolution.fetchLocalFsd(ShipBundle(ShipBundleDescriptor(descriptor.version, "${descriptor.fsdAddress}-${shipId.id}"), listOf()))
      launched += shipParams to localFsd
      coroutineScope { body(object : Ship {}) }
    }
  }

  private val dir = Files.createTempDirectory("dock")
  /**
   * Every key, bundledCodeCachePath included, gets an empty folder, so nothing is found locally
   * and fsd is downloaded into the codeCachePath folder.
   */
  private val paths = DockPathKeys.entries.associateWith { Files.createDirectories(dir.resolve(it.name)) }

  @Test
  fun launchesShipsOnOneDownloadedFsd() = runBlocking {
    val requests = CopyOnWriteArrayList<String>()
    // Port 0 picks a free loopback port, and a backlog of 0 leaves the system default.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    // Every request is recorded as its path and query and is answered with the bytes of stubs/fsd,
    // whatever the path.
    server.createContext("/") { exchange ->
      requests += "${exchange.requestURI.path}?${exchange.requestURI.query}"
      val fsd = Files.readAllBytes(Path.of("stubs/fsd"))
      exchange.sendResponseHeaders(200, fsd.size.toLong())
      exchange.responseBody.use { it.write(fsd) }
    }
    server.start()
    val address = "http://${server.address.hostString}:${server.address.port}/fsd"
    val launcher = Launcher()
    val bundle = ShipBundle(ShipBundleDescriptor(BundleVersion("7"), address), listOf(launcher))
    val log = paths.getValue(DockPathKeys.logsPath).resolve("fsd.log")
    try {
      withContext(dockContext(paths)) {
        ShipLauncherProviderImpl().withShipLauncher(bundle) { shipLauncher ->
          for (name in listOf("a", "b")) {
            shipLauncher.withShip(ShipType("t"), ShipParams("""{"name":"$name"}"""), emptyMap(), ShipId(name)) {}
          }
          // fsd writes its log on its own schedule, so this waits up to 5 s for fsd.log to have
          // content; otherwise withTimeout fails the test.
          withTimeout(5000) { while (Files.size(log) == 0L) delay(10) }
        }
      }
    }
    finally {
      // The server is stopped in finally, so it stops even when launching fails.
      server.stop(0)
    }
    // The list holds one download for the bundle carrying only machineId, then one per ship that
    // also carries shipVersion=7 from the bundle version.
    assertEquals(listOf("/fsd?machineId=example-machine", "/fsd-a?machineId=example-machine&shipVersion=7", "/fsd-b?machineId=example-machine&shipVersion=7"), requests)
    assertEquals(listOf(Config("a"), Config("b")), launcher.launched.map { it.first })
    // Both ships got the same LocalFsd, so one fsd served the whole launcher.
    val fsd = launcher.launched.map { it.second }.distinct().single()
    assertEquals("dock-local", fsd.hostId.toString())
    // The process has been stopped by the time withShipLauncher returns.
    assertFalse(fsd.process.isAlive)
    val logs = log.parent
    val caches = paths.getValue(DockPathKeys.cachesPath)
    // The log holds the fsd command line, with the logs and caches folders also passed as exports.
    assertEquals(
      "fsd --host-id=dock-local --logs=$logs --caches=$caches --config=${paths[DockPathKeys.configPath]} --export=$logs --export=$caches\n",
      Files.readString(log),
    )
  }

  @Test
  fun failsOnMalformedConfigAndMissingContext() = runBlocking {
    val bundled = paths + (DockPathKeys.bundledCodeCachePath to Path.of("stubs"))
    val launcher = Launcher()
    val bundle = ShipBundle(ShipBundleDescriptor(BundleVersion("7"), "http://localhost/fsd"), listOf(launcher))
    withContext(dockContext(bundled)) {
      ShipLauncherProviderImpl().withShipLauncher(bundle) { shipLauncher ->
        assertFailsWith<SerializationException> { shipLauncher.withShip(ShipType("t"), ShipParams("{\"name\":"), emptyMap(), ShipId("x")) {} }
      }
    }
    // The malformed config failed before the launcher ran.
    assertTrue(launcher.launched.isEmpty())
    val untrusted = assertFailsWith<IllegalArgumentException> {
      // minusKey drops only the trust manager element, and every other dock element stays on the
      // context.
      withContext(dockContext(bundled).minusKey(trustManager)) { ShipLauncherProviderImpl().withShipLauncher(bundle) {} }
    }
    assertEquals("trust manager is missing on the context", untrusted.message)
    val noLogs = assertFailsWith<IllegalArgumentException> {
      // Map minus leaves DockPaths without logsPath, while every other context element stays.
      withContext(dockContext(bundled - DockPathKeys.logsPath)) { ShipLauncherProviderImpl().withShipLauncher(bundle) {} }
    }
    assertEquals("logs path is not set", noLogs.message)
  }
}
