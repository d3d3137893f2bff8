/*
 * Chains to whichever handler was the default when this one was made, so handlers installed one
 * after another each pass the exception down the chain. The file write comes first, so a crash
 * report is on disk before the next handler runs, which may end the process.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the stack trace of an uncaught exception to a file under dirPath, then hands the
 * exception to the handler that was the default when this one was made.
 */
public class CustomizedExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final String dirPath;

    public CustomizedExceptionHandler(String dirPath) {
        this.dirPath = dirPath;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        // The name carries local time to the second, with US digits whatever the device locale.
        String name = "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt";
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(new File(dirPath, name)));
            writer.println("Thread: " + thread.getName());
            error.printStackTrace(writer);
            writer.close();
        } catch (IOException e) {
            // The report is lost; the default handler still runs.
        }

        // Null when no default handler was set at construction; then nothing further handles the
        // exception.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, error);
        }
    }
}
