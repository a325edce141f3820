/*
 * Installs a process-wide uncaught exception handler that reports a crash only when its stack
 * trace, or that of any cause, contains a class from the SDK package, and then always passes the
 * exception on to the handler installed before it. A report goes to logcat and, given a context,
 * to LogWriter. It is then queued as a DataLogWorker job that waits for connectivity, but only
 * when a crash report endpoint is configured.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import au.com.melmeren.point.createConnectedConstraints
import java.io.PrintWriter
import java.io.StringWriter

private const val TAG = "au.com.melmeren"

internal fun setupCrashHandler(context: Context, baseHandler: Thread.UncaughtExceptionHandler?) {
    Thread.setDefaultUncaughtExceptionHandler { t, e ->
        handleUncaughtException(context, baseHandler, t, e)
    }
}

private fun stackTraceToString(e: Throwable): String {
    val writer = StringWriter()
    e.printStackTrace(PrintWriter(writer))
    return writer.toString()
}

private fun handleUncaughtException(
    context: Context,
    baseHandler: Thread.UncaughtExceptionHandler?,
    t: Thread,
    e: Throwable
) {
    // An OutOfMemoryError is never reported; only the base handler sees it.
    if (e !is OutOfMemoryError) {
        if (isSdkException(e)) {
            reportCrash(context, e)
        }
    }

    // This runs whether or not a report was made, so the previous crash behaviour still follows; a
    // null base handler means nothing further happens.
    baseHandler?.uncaughtException(t, e)
}

/**
 * Writes crash report to the log, logcat, and external endpoint
 */
internal fun reportCrash(context: Context?, exception: Throwable) {
    try {
        val stackTrace = stackTraceToString(exception)
        Log.e(TAG, stackTrace)
        // With no context only the logcat line is written, since LogWriter, the endpoint lookup
        // and WorkManager all need one.
        if (context == null) return
        LogWriter.log(stackTrace, context, true, true)

        val endpoint = DeviceInfoProvider.getInstance(context).crashReportEndpoint ?: return

        val data = workDataOf("stacktrace" to stackTrace, "endpoint" to endpoint)

        // Add the request to the WorkManager queue
        val workRequest = OneTimeWorkRequestBuilder<DataLogWorker>()
            .setConstraints(createConnectedConstraints())
            .setInputData(data)
            .build()

        WorkManager.getInstance(context).enqueue(workRequest)
    } catch (e: Throwable) {
        // Any failure while reporting is caught here, so reporting never throws out of the
        // uncaught handler.
        Log.e(TAG, e.message ?: "Unknown error")
    }
}

/**
 * Return true if the exception or any of its causes have a stack trace entry with the SDK package name
 */
private fun isSdkException(e: Throwable): Boolean {
    // Causes are checked first, recursively. For example, a library exception wrapping one thrown
    // from an au.com.melmeren class returns true through its cause.
    val c = e.cause
    if (c != null) {
        if (isSdkException(c)) {
            return true
        }
    }
    for (ste in e.stackTrace) {
        if (ste.className.contains("au.com.melmeren", ignoreCase = false)) {
            return true
        }
    }
    return false
}
