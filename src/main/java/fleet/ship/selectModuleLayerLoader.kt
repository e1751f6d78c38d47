/*
 * Returns ModuleLayerLoader.test when isFleetTestMode() holds, otherwise the result of
 * ModuleLayerLoader.production().
 */
package fleet.ship

import fleet.codecache.ModuleLayerLoader
import fleet.preferences.isFleetTestMode

internal fun selectModuleLayerLoader(): ModuleLayerLoader {
  return if (isFleetTestMode()) {
    ModuleLayerLoader.test
  }
  else {
    ModuleLayerLoader.production()
  }
}
