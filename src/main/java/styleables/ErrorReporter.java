package styleables;

import android.util.Log;

/**
 * Reports caught errors. Here a report is a log line at error level, with the stack trace.
 */
public class ErrorReporter {

    private static final String DEFAULT_TAG = "ThumbnailMaker";

    public void report(Throwable t, String tag) {
        String logTag = (tag == null || tag.isEmpty()) ? DEFAULT_TAG : tag;
        String message = (t == null) ? "Unknown error" : String.valueOf(t.getMessage());
        Log.e(logTag, message, t);
    }
}
