package fleet.ship

import fleet.api.HostId

/**
 * The fsd daemon started for one ship launcher: its host id and its running process.
 */
class LocalFsd(val hostId: HostId, val process: Process)
