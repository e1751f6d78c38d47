// Plain stand-in for the RPC framework's server (fleet.rpc.server): the framework would outgrow its callers.
package fleet.rpc.server

import fleet.rpc.client.IRpcClient
import fleet.rpc.client.RpcInterceptor
import fleet.rpc.core.Serialization
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class ServerRequestDispatcher(val parent: ServerRequestDispatcher?)

/**
 * Runs body with an in-process client; the plain stand-in sends nothing.
 */
suspend fun <T> withDirectRpcClient(
  dispatcher: ServerRequestDispatcher,
  serialization: () -> Serialization,
  interceptor: RpcInterceptor,
  body: suspend CoroutineScope.(IRpcClient) -> T,
): T = coroutineScope { body(object : IRpcClient {}) }
