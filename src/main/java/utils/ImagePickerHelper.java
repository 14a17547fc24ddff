package utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

import graphics.bitmap.BitmapListener;
import styleables.ErrorReporter;

/**
 * Picks a picture from the device through the system's content picker and decodes it at about
 * screen size.
 */
public final class ImagePickerHelper {

    /** Request code of the picker; the callers' own codes are 4, 1111 and 2299. */
    public static final int PICK_IMAGE_REQUEST = 7301;

    private ImagePickerHelper() {
    }

    /** Opens a chooser of apps that can hand back an image; the answer comes to onActivityResult. */
    public static void openPicker(Activity activity, String chooserTitle, ErrorReporter reporter) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, chooserTitle), PICK_IMAGE_REQUEST);
        } catch (ActivityNotFoundException e) {
            reporter.report(e, "Exception");
        }
    }

    /**
     * Handles only a successful answer to PICK_IMAGE_REQUEST that carries a Uri: the image is
     * decoded, sampled down so neither side greatly exceeds the screen, and handed to
     * listener.onBitmap. Failures are reported and the listener is not called.
     */
    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data,
                                            BitmapListener listener, ErrorReporter reporter) {
        if (requestCode != PICK_IMAGE_REQUEST || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        Bitmap bitmap;
        try {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            bitmap = decodeSampled(activity.getContentResolver(), data.getData(), metrics.widthPixels, metrics.heightPixels);
        } catch (IOException | OutOfMemoryError e) {
            reporter.report(e, "Exception");
            return;
        }
        if (bitmap == null) {
            reporter.report(new IOException("Cannot decode the picked image " + data.getData()), "Exception");
            return;
        }
        listener.onBitmap(bitmap);
    }

    /**
     * Scales the bitmap, up or down, to the largest size inside maxW x maxH with the same
     * aspect. Returns null (reported) on any error.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxW, int maxH, ErrorReporter reporter) {
        try {
            float scale = Math.min((float) maxW / bitmap.getWidth(), (float) maxH / bitmap.getHeight());
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        } catch (Exception | OutOfMemoryError e) {
            reporter.report(e, "Exception");
            return null;
        }
    }

    private static Bitmap decodeSampled(ContentResolver resolver, Uri uri, int maxW, int maxH) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // Halve while a halved side would still be at least the screen's.
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= maxW || options.outHeight / (options.inSampleSize * 2) >= maxH) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
