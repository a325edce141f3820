/*
 * Writes a message, by default both to the console and to a file.
 */
package au.com.melmeren.point.net.engine

interface Logger {
    fun log(message: String, outputToConsole: Boolean = true, outputToFile: Boolean = true)
}
