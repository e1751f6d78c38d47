/*
 * Checks that withLocalRpcEngine listens on a loopback port only while its body runs, and that
 * withLocalTopology returns only after the coroutines launched in its block have ended.
 */
package fleet.ship

import fleet.util.NetUtils
import fleet.util.UID
import java.net.BindException
import java.net.ConnectException
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class LocalRpcEngineTest {
  @Test
  fun servesOnLocalhostUntilBodyEnds(): Unit = runBlocking {
    var port = 0
    withLocalRpcEngine({ createSerialization() }, 0) { engine ->
      val address = engine.address.await()
      port = address.port
      Socket(address.host, port).close()
      // A second engine on the port still held by the first must fail to bind.
      assertFailsWith<BindException> { withLocalRpcEngine({ createSerialization() }, port) { it.address.await() } }
    }
    // Once the body has returned, the port refuses connections.
    assertFailsWith<ConnectException> { Socket(NetUtils.localHost(), port).close() }
  }

  @Test
  fun topologyEndsAfterBodyAndItsChildren() = runBlocking {
    withLocalRpcEngine({ createSerialization() }, 0) { engine ->
      var childEnded = false
      withLocalTopology(UID.fromString("route"), engine.serviceProxy, engine.invocationHandlerFactory) {
        launch {
          delay(100)
          childEnded = true
        }
      }
      // This holds only if withLocalTopology waited out the child's 100 ms delay.
      assertTrue(childEnded)
    }
  }
}
