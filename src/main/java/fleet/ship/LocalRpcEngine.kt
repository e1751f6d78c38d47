/*
 * Starts a local RPC server and an in-process client that share one request dispatcher, and hands
 * the body the server's pending address with a traced handler factory and caching proxy.
 * withLocalTopology runs topology collection for a route in a background job while its body runs.
 */
package fleet.ship

import fleet.rpc.client.IRpcClient
import fleet.rpc.client.RpcInterceptor
import fleet.rpc.client.asHandlerFactory
import fleet.rpc.client.durable
import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.client.proxy.caching
import fleet.rpc.client.proxy.serviceProxy
import fleet.rpc.client.proxy.tracing
import fleet.rpc.core.Serialization
import fleet.rpc.server.ServerRequestDispatcher
import fleet.rpc.server.withDirectRpcClient
import fleet.tracing.spannedScope
import fleet.util.NetUtils
import fleet.util.UID
import fleet.util.async.async
import fleet.util.async.resource
import fleet.util.async.use
import fleet.workspace.RealAddress
import fleet.workspace.withServerEngine
import fleet.workspace.topology.collectTopology
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * What withLocalRpcEngine hands its body: the server's address, which body need not await, and the
 * in-process client's tracing handler factory and caching service proxy.
 */
class LocalRpcEngine(
  val address: Deferred<RealAddress>,
  val invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>,
  val serviceProxy: ServiceProxy,
)

suspend fun withLocalRpcEngine(
  serialization: () -> Serialization,
  port: Int,
  body: suspend CoroutineScope.(LocalRpcEngine) -> Unit,
) {
  spannedScope("withLocalRpcEngine") {
    // The network server and the direct client below both use this dispatcher, so local calls
    // reach the same handlers as remote ones.
    val requestDispatcher = ServerRequestDispatcher(null)
    // Made async so the address arrives as a Deferred, and the body can start before the server
    // has its address.
    val addressResource = resource { consumer ->
      withServerEngine(NetUtils.localHost(), port, requestDispatcher) { realAddress ->
        consumer(realAddress)
      }
    }.async()
    addressResource.use { realAddressDeferred: Deferred<RealAddress> ->
      withDirectRpcClient(requestDispatcher, serialization, RpcInterceptor) { rpcClient: IRpcClient ->
        val serviceHandlerFactory = tracing(asHandlerFactory(rpcClient))
        // The proxy is built on the same traced factory that the engine exposes, so calls through
        // either one are traced.
        val proxy = caching(serviceProxy(serviceHandlerFactory))
        body(LocalRpcEngine(realAddressDeferred, serviceHandlerFactory, proxy))
      }
    }
  }
}

suspend fun withLocalTopology(
  route: UID,
  serviceProxy: ServiceProxy,
  invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>,
  body: suspend CoroutineScope.() -> Unit,
) = supervisorScope {
  // Under supervisorScope, a failure of this job does not cancel the scope or the body.
  launch {
    durable {
      collectTopology(
        3,
        serviceProxy,
        invocationHandlerFactory,
        route
      )
    }
  }.use {
    // The inner scope makes the body's own children finish before the topology job is left.
    coroutineScope { body() }
  }
}
