package images;

import android.content.Context;
import android.graphics.Bitmap;

import fonts.FontLoader;
import sizing.ImageSizeCalculator;
import styleables.ErrorReporter;

/**
 * Builds background bitmaps from the packaged textures.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * A 2:1 bitmap as large as fits the screen, covered with the texture asset "textures/" + name
     * in tiles of about 0.35 of the screen width (as CropActivity rebuilds it). Null, reported,
     * when the texture cannot be read or the bitmap cannot be made.
     */
    public static Bitmap loadTexture(Context context, String name, int screenW, int screenH) {
        try {
            int[] size = ImageSizeCalculator.fitToScreen(2, 1, screenW, screenH);
            Bitmap target = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
            int tileSize = (int) ((int) (0.7 * screenW) * 0.5);
            return FontLoader.createTextureBitmap(context, name, target, tileSize);
        } catch (Exception | OutOfMemoryError e) {
            new ErrorReporter().report(e, "Texture");
            return null;
        }
    }
}
