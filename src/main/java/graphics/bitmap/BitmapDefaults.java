package graphics.bitmap;

/**
 * Interface fields are implicitly public static final; every implementer inherits them.
 */
public interface BitmapDefaults
{
    /** Screen width and height in pixels, written by the select screens; the last element stays 1. */
    public static final float[] screenSize = {0.0f, 0.0f, 1.0f};
}
