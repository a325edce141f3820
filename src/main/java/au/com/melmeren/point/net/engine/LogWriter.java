/*
 * Sends engine log messages to logcat and, on request, to a registered listener and to a CSV file
 * in the app's external files directory. Everything is skipped when the logging settings are off
 * or a named test class is on the classpath. The file writer is static: it opens on the first
 * saved line and is reused until closeStreams. writeLog and closeStreams are synchronized on the
 * class, so the shared streams are not touched by two threads at once.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class LogWriter {

    private static OutputStreamWriter sLoggerOutputWriter;
    private static FileOutputStream sLoggerOutputStream;

    private static LogListener sLogListener;

    private static String formatLogTime(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        return formatter.format(new Date(time)).trim();
    }

    /**
     * Looks the test class up on every call; its presence alone switches logging off.
     */
    public static boolean isUnitTestRunning(){
        try {
            Class.forName("au.com.melmeren.point.net.engine.EvaluationEngineCheckInFencesTest");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    public static void log(String message, Context context, boolean notifyPublic, boolean saveToFile) {
        long time = System.currentTimeMillis();
        writeLog(message, time, context, notifyPublic, saveToFile);

    }

    public synchronized static void writeLog(String message, long time, Context context, boolean notifyPublic, boolean saveToFile) {

        boolean loggingEnabled = SdkSettingsProvider.getSettings(context).getLoggingSettings().isLoggingEnabled();
        if(loggingEnabled && !isUnitTestRunning()) {
            Log.i("SessionLog", message);

            if (notifyPublic && sLogListener != null) {
                sLogListener.onLogMessage(message);
            }
            if (saveToFile) {
                // Each line is the formatted time, the raw milliseconds and the message, comma
                // separated, with a newline added only when the message lacks one; e.g. message
                // start at time 1000 gives the formatted time, then ,1000,start and a newline.
                String commaSeparatedMessage = formatLogTime(time) + "," + time + "," + (message.endsWith("\n") ? message : (message + "\n"));
                File loggingDir = new File(context.getExternalFilesDir(null) + "/bluelogs");
                if (!loggingDir.exists()) loggingDir.mkdir();
                // The name is built for every saved line but only used when the writer is being
                // opened.
                String logFileName = createLogFileName(context);

                try {
                    if (sLoggerOutputWriter == null) {
                        File logFile = new File(loggingDir, logFileName);
                        if (!logFile.exists()) logFile.createNewFile();
                        // Append mode keeps earlier lines when a file with the same name already
                        // exists.
                        sLoggerOutputStream = new FileOutputStream(logFile, true);
                        sLoggerOutputWriter = new OutputStreamWriter(sLoggerOutputStream);
                    }
                    if (sLoggerOutputWriter != null) {


                        sLoggerOutputWriter.append(commaSeparatedMessage);
                        // Flushing after each line writes it out at once, since the writer stays
                        // open between calls.
                        sLoggerOutputWriter.flush();
                    }

                } catch (Exception ignore) {
                }

            }

        }

    }

    /**
     * Closes the writer before the stream and nulls both so the next saved line opens a fresh
     * file. Synchronized with writeLog, so a line being appended is never cut off.
     */
    public synchronized static void closeStreams() {
        try {
            if (sLoggerOutputWriter != null) {
                sLoggerOutputWriter.close();
                sLoggerOutputWriter = null;
            }
            if (sLoggerOutputStream != null) {
                sLoggerOutputStream.close();
                sLoggerOutputStream = null;
            }
        } catch (Exception e) {
        }
    }


    private static String createLogFileName(Context context) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'_'HHmm", Locale.ENGLISH);
        // Spaces are removed from the model so the file name holds none from that part; the name
        // joins the minute of creation, the install reference and the model.
        String model = Build.MODEL.replace(" ","");
        return formatter.format(new Date()) + "_" + ServiceManager.getInstance(context).getInstallRef() + "_" + model + "_SDKLog.csv";
    }


}
