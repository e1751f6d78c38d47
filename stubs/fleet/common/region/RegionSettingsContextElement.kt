// Stand-in for the platform's fleet.common.region package: only what the ship launcher calls.
package fleet.common.region

import fleet.dock.connectors.region.RegionSettings
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Carries region settings on the coroutine context.
 */
class RegionSettingsContextElement(val regionSettings: RegionSettings) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<RegionSettingsContextElement>
}
