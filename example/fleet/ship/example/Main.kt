// Example: the host's part. It puts what the dock would on the coroutine context and launches the
// ships named on the command line (type, id, JSON config each) through ShipLauncherProviderImpl.
package fleet.ship.example

import fleet.api.HostId
import fleet.dock.api.BundleVersion
import fleet.dock.api.DockIdentity
import fleet.dock.api.DockPaths
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipBundleDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipType
import fleet.dock.connectors.DeferredElement
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.machineId
import fleet.dock.connectors.trustManager
import fleet.ship.ShipLauncherProviderImpl
import fleet.ship.createSerialization
import fleet.ship.withLocalRpcEngine
import fleet.ship.withLocalTopology
import fleet.util.UID
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * What the dock puts on the coroutine context: its paths and identity, the JDK's default trust
 * manager and a machine id.
 */
fun dockContext(paths: Map<DockPathKeys, Path>): CoroutineContext {
  // Initializing with a null KeyStore makes the factory use the JDK's default trust store; the
  // context gets only the first trust manager the factory yields.
  val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
  // Each element has its own key, so + keeps all four; the two DeferredElements differ by key,
  // trustManager and machineId, and are already complete, so awaiting them never suspends.
  return DockPaths(paths) + DockIdentity(HostId(UID.fromString("dock"))) +
         DeferredElement(trustManager, CompletableDeferred(trustManagers.trustManagers.first())) +
         DeferredElement(machineId, CompletableDeferred("example-machine"))
}

fun main(args: Array<String>) = runBlocking {
  val dir = Files.createTempDirectory("dock")
  // Every DockPathKeys gets a new folder under the temporary directory, then + replaces the
  // bundledCodeCachePath entry with the relative folder stubs, which the code cache searches
  // before the managed folder.
  val paths = DockPathKeys.entries.associateWith { Files.createDirectories(dir.resolve(it.name)) } +
              (DockPathKeys.bundledCodeCachePath to Path.of("stubs"))
  val bundle = ShipBundle(ShipBundleDescriptor(BundleVersion("1.0"), "http://localhost/fsd"), listOf(GreeterShipLauncher()))
  withContext(dockContext(paths)) {
    // Port 0 lets the system pick a free port, so the address is known only once it is awaited.
    withLocalRpcEngine({ createSerialization() }, 0) { engine ->
      println("local RPC engine at ${engine.address.await()}")
      withLocalTopology(UID.fromString("example"), engine.serviceProxy, engine.invocationHandlerFactory) {
        // Arguments are read in threes: type, id and JSON config; for example greeter g1
        // {"greeting":"hi"} launches one greeter ship with id g1.
        ShipLauncherProviderImpl().withShipLauncher(bundle) { launcher ->
          for ((type, id, config) in args.toList().chunked(3)) {
            // Each ship is caught on its own, so a failing ship is printed and the next one is
            // still launched.
            try {
              launcher.withShip(ShipType(type), ShipParams(config), emptyMap(), ShipId(id)) { println("ship $id is up") }
            }
            catch (e: Exception) {
              println("ship $id failed: $e")
            }
          }
        }
      }
    }
  }
  // This runs after every scope above has closed; if no fsd was started the file does not exist
  // and readString throws NoSuchFileException.
  print("fsd.log: " + Files.readString(paths.getValue(DockPathKeys.logsPath).resolve("fsd.log")))
}
