/*
 * Logs each uncaught exception, appends the time, thread name and stack trace to crash.txt in the
 * app's files directory, and then passes the exception on to the handler that was the default when
 * this object was built. Exceptions while writing the file are swallowed, so the earlier handler
 * still runs.
 */
package com.eldezo.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

// Appends every uncaught exception to files/crash.txt, then lets the previous handler act.
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public MyExceptionHandler(Activity activity) {
        context = activity.getApplicationContext();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // If the current default is already one of these handlers, its saved predecessor is
        // reused, so building a second handler never chains two file writers in a row.
        previous = old instanceof MyExceptionHandler ? ((MyExceptionHandler) old).previous : old;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e("MyExceptionHandler", "Uncaught in " + thread.getName(), e);
        try {
            // The FileWriter opens in append mode, so each crash is added after the earlier ones.
            PrintWriter out = new PrintWriter(new FileWriter(new File(context.getFilesDir(), "crash.txt"), true));
            out.println(new Date() + " " + thread.getName());
            e.printStackTrace(out);
            out.close();
        } catch (Exception ignored) {
        }
        // With no earlier handler, nothing else runs after the log and the file write.
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
