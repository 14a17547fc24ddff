package graphics.bitmap;

/**
 * Interface fields are implicitly public static final; every implementer inherits them.
 */
public interface BitmapDefaults
{
    /** Unit vector along the Z axis. */
    public static final float[] unitZVector = {0.0f, 0.0f, 1.0f};
}
