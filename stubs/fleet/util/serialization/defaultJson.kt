// Stand-in for the platform's serialization utilities (fleet.util.serialization).
package fleet.util.serialization

import kotlinx.serialization.json.Json

/**
 * The JSON format the platform decodes configs with.
 */
val defaultJson: Json = Json
