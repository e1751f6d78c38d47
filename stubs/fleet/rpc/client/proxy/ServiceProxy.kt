// Plain stand-in for the RPC framework's proxies (fleet.rpc.client.proxy): the framework would outgrow its callers.
package fleet.rpc.client.proxy

interface InvocationHandlerFactory<T>

class ProxyClosure

class ServiceProxy(val invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>)

/**
 * The factory with tracing; the plain stand-in traces nothing.
 */
fun tracing(factory: InvocationHandlerFactory<ProxyClosure>): InvocationHandlerFactory<ProxyClosure> = factory

/**
 * A service proxy over [factory].
 */
fun serviceProxy(factory: InvocationHandlerFactory<ProxyClosure>): ServiceProxy = ServiceProxy(factory)

/**
 * The proxy with caching; the plain stand-in caches nothing.
 */
fun caching(proxy: ServiceProxy): ServiceProxy = proxy
