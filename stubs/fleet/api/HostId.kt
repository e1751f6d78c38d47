// Stand-in for the platform's fleet.api package: only what the ship launcher calls.
package fleet.api

import fleet.util.UID

data class HostId(val uid: UID) {
  override fun toString(): String = uid.toString()
}
