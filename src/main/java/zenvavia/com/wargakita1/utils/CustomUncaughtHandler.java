/*
 * Writes each uncaught exception's stack trace to a timestamped log file in a given folder, then
 * passes the crash on to the handler that was the default when this object was built. Construct it
 * before installing it with Thread.setDefaultUncaughtExceptionHandler, because the constructor
 * saves whatever handler is in place at that moment.
 */
package zenvavia.com.wargakita1.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomUncaughtHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultUEH;
    private String localPath;

    public CustomUncaughtHandler(String localPath) {
        this.localPath = localPath;
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    // bila event crash
    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        // With a null folder nothing is written, but the crash is still passed on.
        if (localPath != null) {
            writeToFile(stacktrace);
        }
        defaultUEH.uncaughtException(t, e);
    }

    private void writeToFile(String currentStacktrace) {
        try {
            File myFile = new File(localPath);
            if (!myFile.exists()) {
                // Creates missing parents too; if that fails, FileWriter throws below and the
                // error is logged.
                myFile.mkdirs();
            }

            // Names have one-second resolution, so a second crash in the same second reuses the
            // name and FileWriter replaces that file.
            String timestamp =  new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault()).format(new Date());
            String local_filename="V35B85_"+timestamp+".log";
            File traceFile = new File(myFile, local_filename);
            FileWriter writ = new FileWriter(traceFile);
            writ.append(currentStacktrace);
            writ.flush();
            writ.close();
        } catch (Exception e) {
            // Errors are only logged, so delegation to the default handler still runs.
            Log.e("ExceptionHandler", e.getMessage());
        }
    }
}
