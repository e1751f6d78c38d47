package fleet.ship

import fleet.api.HostId
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Starts the fsd program at the awaited path with its host id, paths and exports as arguments,
 * its output to fsd.log in the logs path, runs block with it, and stops it when block ends, also
 * on failure.
 */
internal suspend fun CoroutineScope.withLocalFsd(
  fsdPathDeferred: Deferred<Path>,
  logsPath: Path,
  cachesPath: Path,
  configPath: Path,
  additionalExportPaths: List<Path>,
  hostId: HostId,
  block: ShipLauncherLocalFsdBlock,
) {
  val command = listOf("${fsdPathDeferred.await()}", "--host-id=$hostId", "--logs=$logsPath", "--caches=$cachesPath", "--config=$configPath") +
                additionalExportPaths.map { "--export=$it" }
  val process = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(logsPath.resolve("fsd.log").toFile()).start()
  try {
    block(this, LocalFsd(hostId, process))
  }
  finally {
    process.destroy()
    process.waitFor()
  }
}
