package fonts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ZenneZo.thumbnailmaker.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import styleables.ErrorReporter;

/**
 * The app's fonts (asset fonts, loaded once and cached), plus the small bitmap and animation
 * helpers the screens share.
 */
public final class FontLoader {

    /** The one font the app uses for titles and body text alike. */
    public static final String APP_FONT = "UBUNTU_M.ttf";

    private static final String TEXTURE_FOLDER = "textures/";

    private static final Map<String, Typeface> typefaceCache = new HashMap<>();

    private FontLoader() {
    }

    /**
     * Loads the font asset of that name once; later calls return the cached Typeface until
     * clearCache(). A missing asset throws (RuntimeException from Typeface.createFromAsset).
     */
    public static Typeface loadFont(Context context, String assetName) {
        synchronized (typefaceCache) {
            Typeface typeface = typefaceCache.get(assetName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetName);
                typefaceCache.put(assetName, typeface);
            }
            return typeface;
        }
    }

    public static Typeface getAppFont(Context context) {
        return loadFont(context, APP_FONT);
    }

    public static Typeface getBodyFont(Context context) {
        return loadFont(context, APP_FONT);
    }

    public static Typeface getHeaderFont(Context context) {
        return loadFont(context, APP_FONT);
    }

    /** Drops every cached Typeface; the next load reads the asset again. */
    public static void clearCache() {
        synchronized (typefaceCache) {
            typefaceCache.clear();
        }
    }

    /**
     * Draws the drawable stretched to w x h into a new ARGB_8888 bitmap. The drawable's own
     * bounds are restored afterwards.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect oldBounds = new Rect(drawable.getBounds());
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        return bitmap;
    }

    /**
     * Tiles the texture asset "textures/" + textureName over the whole target (scaled to
     * tileSize x tileSize first when tileSize > 0). An immutable target is copied to a mutable
     * one first. Returns the textured bitmap, or null (reported) when the texture cannot be read.
     */
    public static Bitmap createTextureBitmap(Context context, String textureName, Bitmap target, int tileSize) {
        Bitmap texture;
        try (InputStream in = context.getAssets().open(TEXTURE_FOLDER + textureName)) {
            texture = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            new ErrorReporter().report(e, "Texture");
            return null;
        }
        if (texture == null) {
            new ErrorReporter().report(new IOException("Cannot decode texture " + textureName), "Texture");
            return null;
        }
        Bitmap tile = texture;
        if (tileSize > 0 && (texture.getWidth() != tileSize || texture.getHeight() != tileSize)) {
            tile = Bitmap.createScaledBitmap(texture, tileSize, tileSize, true);
            texture.recycle();
        }

        Bitmap result = target.isMutable() ? target : target.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        new Canvas(result).drawRect(0, 0, result.getWidth(), result.getHeight(), paint);
        return result;
    }

    public static Animation loadSlideInAnimation(Context context) {
        return AnimationUtils.loadAnimation(context, R.anim.slide_in);
    }

    public static Animation loadSlideOutAnimation(Context context) {
        return AnimationUtils.loadAnimation(context, R.anim.slide_out);
    }
}
