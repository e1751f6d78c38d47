// Stand-in for the platform's logging (fleet.util.logging): hands on to java.util.logging.
package fleet.util.logging

import java.util.logging.Logger
import kotlin.reflect.KClass

typealias KLogger = Logger

object KLoggers {
  /**
   * The logger named after [kClass].
   */
  fun logger(kClass: KClass<*>): KLogger = Logger.getLogger(kClass.qualifiedName)
}
