/*
 * Decodes the ship's JSON config string with the launcher's own serializer.
 */
package fleet.ship

import fleet.dock.api.ShipParams
import fleet.util.serialization.defaultJson

/**
 * As a function object, decoding waits until a caller invokes it, and each call decodes again.
 */
internal class ShipConfigDecoder(private val typedShipLauncher: TypedShipLauncher<Any>, private val shipParams: ShipParams) : () -> Any {
  override fun invoke(): Any {
    return defaultJson.decodeFromString(typedShipLauncher.serializer, shipParams.config)
  }
}
