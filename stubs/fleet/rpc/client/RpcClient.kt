// Plain stand-in for the RPC framework's client (fleet.rpc.client): the framework would outgrow its callers.
package fleet.rpc.client

import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

interface IRpcClient

// The companion is the plain interceptor.
interface RpcInterceptor {
  companion object : RpcInterceptor
}

/**
 * Invocation handlers that send calls through [client].
 */
fun asHandlerFactory(client: IRpcClient): InvocationHandlerFactory<ProxyClosure> = object : InvocationHandlerFactory<ProxyClosure> {}

/**
 * Runs block again after a failure until it returns or is cancelled.
 */
suspend fun <T> durable(block: suspend CoroutineScope.() -> T): T {
  while (true) {
    try {
      return coroutineScope(block)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      delay(100)
    }
  }
}
