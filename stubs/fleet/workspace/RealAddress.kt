// Plain stand-in for the platform's server engine (fleet.workspace): it binds, and serves nothing.
package fleet.workspace

import fleet.rpc.server.ServerRequestDispatcher
import java.net.InetAddress
import java.net.ServerSocket

data class RealAddress(val host: String, val port: Int)

/**
 * Binds a server socket at [host] and [port] (0: any free one) for [dispatcher], hands body the bound
 * address, and closes it after.
 */
suspend fun <T> withServerEngine(host: String, port: Int, dispatcher: ServerRequestDispatcher, body: suspend (RealAddress) -> T): T =
  ServerSocket(port, 50, InetAddress.getByName(host)).use { body(RealAddress(host, it.localPort)) }
