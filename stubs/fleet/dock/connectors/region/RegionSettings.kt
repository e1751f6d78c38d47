// Stand-in for the dock's region settings (fleet.dock.connectors.region): only what the ship launcher calls.
package fleet.dock.connectors.region

import fleet.common.region.RegionSettingsContextElement
import kotlinx.coroutines.currentCoroutineContext

class RegionSettings(val region: String)

/**
 * The region settings on the coroutine context, else the global region.
 */
suspend fun contextRegionSettingsOrFallback(): RegionSettings =
  currentCoroutineContext()[RegionSettingsContextElement]?.regionSettings ?: RegionSettings("global")
