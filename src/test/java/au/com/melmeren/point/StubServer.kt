/*
 * Starts the Python test backend as a child process on a port the OS picks, with stdout and stderr
 * merged. The first output line gives the port; every later line is collected on a daemon thread.
 * close kills the process and waits up to five seconds.
 */
package au.com.melmeren.point

import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Runs the backend's stand-in (stubs/stub_server.py) on a free port for a test, and collects the
 * lines it prints.
 */
class StubServer(projects: File, vararg options: String) : AutoCloseable {
    private val process = ProcessBuilder(
        listOf("python3", File("../stubs/stub_server.py").absolutePath, "--port", "0", "--projects", projects.absolutePath) + options
    ).redirectErrorStream(true).start()
    val lines: MutableList<String> = Collections.synchronizedList(ArrayList())
    val port: Int

    init {
        val reader = process.inputStream.bufferedReader()
        // Blocks until the server prints its first line; any other first line makes toInt throw.
        port = reader.readLine().removePrefix("listening on ").trim().toInt()
        Thread { reader.forEachLine { lines.add(it) } }.apply { isDaemon = true }.start()
    }

    val baseUrl get() = "http://127.0.0.1:$port"

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}
