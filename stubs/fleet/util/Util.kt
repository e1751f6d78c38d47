// Stand-in for the platform's utilities (fleet.util): only what the ship launcher calls.
package fleet.util

import java.net.InetAddress

class UID private constructor(val id: String) {
  override fun toString(): String = id

  companion object {
    /**
     * The UID of [id].
     */
    fun fromString(id: String): UID = UID(id)
  }
}

object NetUtils {
  /**
   * The loopback address of this machine.
   */
  fun localHost(): String = InetAddress.getLoopbackAddress().hostAddress
}
