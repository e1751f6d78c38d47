/*
 * Suspending wrapper that returns whatever contextRegionSettingsOrFallback yields.
 */
package fleet.ship

import fleet.dock.connectors.region.RegionSettings
import fleet.dock.connectors.region.contextRegionSettingsOrFallback

suspend fun loadRegionSettings(): RegionSettings {
  return contextRegionSettingsOrFallback()
}
