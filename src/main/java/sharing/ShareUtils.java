package sharing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import styleables.ErrorReporter;

/**
 * Sends a saved file to another app through the system's share chooser.
 */
public final class ShareUtils {

    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=";

    private ShareUtils() {
    }

    /**
     * ACTION_SEND of the uri, with read access granted to the receiving app. Free users' shares
     * carry promoText and the app's store link as text; premium shares carry none.
     */
    public static void shareMedia(Activity activity, Uri uri, String chooserTitle, String promoText,
                                  boolean isPremium, ShareData.MediaType type, ErrorReporter reporter) {
        ErrorReporter errorReporter = reporter != null ? reporter : new ErrorReporter();
        if (uri == null) {
            errorReporter.report(new IllegalArgumentException("Nothing to share"), "Share");
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        // IMAGE is the only media type: any image format the receiver can read.
        send.setType("image/*");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // The grant flag covers the Uri in ClipData; createChooser carries both to the target.
        send.setClipData(ClipData.newRawUri("", uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!isPremium) {
            String link = STORE_LINK + activity.getPackageName();
            String text = (promoText == null || promoText.isEmpty()) ? link : promoText + "\n" + link;
            send.putExtra(Intent.EXTRA_TEXT, text);
        }
        try {
            activity.startActivity(Intent.createChooser(send, chooserTitle));
        } catch (ActivityNotFoundException e) {
            errorReporter.report(e, "Share");
        }
    }
}
