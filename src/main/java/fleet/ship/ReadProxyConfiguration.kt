/*
 * Waits for the settings map, then builds an HTTP proxy configuration from it.
 */
package fleet.ship

import fleet.net.HttpProxyConfiguration
import kotlinx.coroutines.Deferred

internal suspend fun readProxyConfiguration(settings: Deferred<Map<String, String>>): HttpProxyConfiguration {
  return HttpProxyConfiguration.readFromSettings(settings.await())
}
