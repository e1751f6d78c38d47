// Stand-in for the platform's preferences (fleet.preferences): only what the ship launcher calls.
package fleet.preferences

/**
 * True when the system property fleet.test.mode is true.
 */
fun isFleetTestMode(): Boolean = System.getProperty("fleet.test.mode").toBoolean()
