// Stand-in for the platform's HTTP package (fleet.net): only what the ship launcher calls.
package fleet.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.cio.CIO
import io.ktor.http.Url
import javax.net.ssl.TrustManager
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HttpProxyConfiguration(val url: String?) {
  companion object {
    /**
     * Reads the proxy from the settings key `proxy.url`.
     */
    fun readFromSettings(settings: Map<String, String>): HttpProxyConfiguration = HttpProxyConfiguration(settings["proxy.url"])
  }
}

/**
 * Builds one HTTP client on its first call, with the proxy and trust manager its providers give then.
 */
class HttpClientApi(
  private val proxy: (suspend () -> HttpProxyConfiguration)?,
  private val trustManager: suspend () -> TrustManager,
) : AbstractCoroutineContextElement(HttpClientApi) {
  companion object Key : CoroutineContext.Key<HttpClientApi>

  private val mutex = Mutex()
  private var client: HttpClient? = null

  /**
   * The HTTP client, built on the first call.
   */
  suspend fun httpClient(): HttpClient = mutex.withLock {
    client ?: run {
      val proxyUrl = proxy?.invoke()?.url
      val userTrustManager = trustManager()
      HttpClient(CIO) {
        engine {
          proxy = proxyUrl?.let { ProxyBuilder.http(Url(it)) }
          https { trustManager = userTrustManager }
        }
      }.also { client = it }
    }
  }

  internal fun close() {
    client?.close()
  }
}

/**
 * Runs body with an HttpClientApi and closes its client after.
 */
suspend fun withHttpClientApi(
  proxy: (suspend () -> HttpProxyConfiguration)?,
  trustManager: suspend () -> TrustManager,
  body: suspend CoroutineScope.(HttpClientApi) -> Unit,
) {
  val httpClientApi = HttpClientApi(proxy, trustManager)
  try {
    coroutineScope { body(httpClientApi) }
  }
  finally {
    httpClientApi.close()
  }
}
