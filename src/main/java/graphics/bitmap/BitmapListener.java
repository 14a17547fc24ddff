package graphics.bitmap;

import android.graphics.Bitmap;

/**
 * Extending BitmapDefaults lets implementers use screenSize without qualifying it.
 */
public interface BitmapListener extends BitmapDefaults
{
    public void onBitmap(Bitmap bitmap);
}
