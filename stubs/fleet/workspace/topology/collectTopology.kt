// Plain stand-in for the platform's topology (fleet.workspace.topology): collects nothing.
package fleet.workspace.topology

import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import fleet.util.UID
import kotlinx.coroutines.awaitCancellation

/**
 * Collects the topology of [route] until cancelled.
 */
suspend fun collectTopology(depth: Int, serviceProxy: ServiceProxy, invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>, route: UID): Nothing =
  awaitCancellation()
