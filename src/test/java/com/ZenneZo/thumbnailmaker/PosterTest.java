/*
 * Robolectric tests drive PosterActivity the way its callers open it: with a bitmap handed through
 * the static CropActivity.currentBitmap, from SelectImageActivity's cover-size button, from a
 * SelectImageTwoActivity result, and with only a background profile to draw. Each test builds the
 * screen with poster, reads the displayed bitmap with shown, and checks Save with assertSaves,
 * which expects exactly one PNG in PosterActivity.getSaveFolder. CropActivity's statics and the
 * save folder outlive a single test, so reset runs both before and after each one; this keeps any
 * case from seeing another case's bitmap, ratio, size or file.
 */
package com.ZenneZo.thumbnailmaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.ZenneZo.thumbnailmaker.main.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

/** The poster shows its background, changes it through SelectImageTwoActivity and saves it. */
@RunWith(RobolectricTestRunner.class)
public class PosterTest {

    @Before
    @After
    public void reset() throws Exception {
        // FileProvider caches its roots statically, and each test has its own storage folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // A leftover currentBitmap would be shown in place of the profile's own background. A
        // leftover savedRatio or size would be sent on the next Background click.
        CropActivity.currentBitmap = null;
        CropActivity.savedRatio = "";
        CropActivity.savedWidth = 0;
        CropActivity.savedHeight = 0;
        // listFiles gives null when the folder does not exist yet, so the loop is guarded.
        File[] old = PosterActivity.getSaveFolder().listFiles();
        if (old != null) for (File f : old) f.delete();
    }

    /**
     * setClass fills in the component, so callers can pass a bare intent or one captured from
     * another activity. setup() runs create, start and resume, so the views exist before any
     * click.
     */
    private static PosterActivity poster(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), PosterActivity.class);
        return Robolectric.buildActivity(PosterActivity.class, intent).setup().get();
    }

    private static Bitmap shown(Activity a) {
        // This assumes the poster image holds a BitmapDrawable. Any other drawable fails with a
        // ClassCastException here rather than with an assertion.
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.poster_image)).getDrawable()).getBitmap();
    }

    /** Clicks Save; checks the share intent and that the one saved file is a PNG of w x h. */
    private static void assertSaves(Activity a, int w, int h) throws Exception {
        a.findViewById(R.id.btn_save).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("PosterActivity", share.getStringExtra("from"));
        Uri uri = share.getData();
        assertEquals("com.ZenneZo.thumbnailmaker.fileprovider", uri.getAuthority());
        // Exactly one file must be present, and it must be the file named by the share Uri, whose
        // last path segment is the file name.
        File[] files = PosterActivity.getSaveFolder().listFiles();
        assertEquals(1, files.length);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the PNG header, so outWidth and outHeight give the saved
        // size without decoding the pixels. Comparing "w x h" strings shows both numbers together
        // when the check fails.
        o.inJustDecodeBounds = true;
        assertEquals(files[0].getName(), uri.getLastPathSegment());
        BitmapFactory.decodeFile(files[0].getPath(), o);
        assertEquals(w + "x" + h, o.outWidth + "x" + o.outHeight);
        // Deleting the file keeps the count at one for a later assertSaves in the same test.
        files[0].delete();
    }

    @Test
    public void handedBitmapIsSavedAtChosenSize() throws Exception {
        // The handed bitmap is 640x360, but the save is checked at 1280x720. The saved size comes
        // from reSizeFinalWidth and reSizeFinalHeight, while the displayed bitmap stays the very
        // object handed over (assertSame).
        Bitmap cropped = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        CropActivity.currentBitmap = cropped;
        Intent fromCrop = new Intent().putExtra("profile", "Temp_Path").putExtra("ratio", "16:9")
                .putExtra("reSizeFinalWidth", 1280).putExtra("reSizeFinalHeight", 720);
        PosterActivity a = poster(fromCrop);
        assertSame(cropped, shown(a));
        assertSaves(a, 1280, 720);
        // Back finishes the screen.
        a.findViewById(R.id.btn_bck).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void coverSizeFromColour() throws Exception {
        SelectImageActivity select = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        // Choosing a colour on the select screen prepares the cover background. The currentBitmap
        // set afterwards must not replace it.
        select.onBackgroundSelected("", "Color", "ff4149b6", false, null, null, "", 0);
        // A square left by the crop screen after its Back is not the cover.
        CropActivity.currentBitmap = Bitmap.createBitmap(540, 540, Bitmap.Config.ARGB_8888);
        select.findViewById(R.id.btn_coverSize).performClick();
        Intent intent = shadowOf(select).getNextStartedActivity();
        assertEquals(PosterActivity.class.getName(), intent.getComponent().getClassName());
        PosterActivity a = poster(intent);
        Bitmap b = shown(a);
        // With a delta of 1, the cover must be 2:1 up to one pixel of rounding. For example, a
        // height of 540 allows a width of 1079 to 1081. The centre pixel must be exactly the
        // chosen colour.
        assertEquals(2 * b.getHeight(), b.getWidth(), 1);
        assertEquals(0xff4149b6, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
        assertSaves(a, b.getWidth(), b.getHeight());
    }

    @Test
    public void backgroundChangedThroughSelectImageTwo() throws Exception {
        PosterActivity a = poster(new Intent().putExtra("profile", "Color").putExtra("hex", "ff102030")
                .putExtra("ratio", "2:1").putExtra("reSizeFinalWidth", 1200).putExtra("reSizeFinalHeight", 600));
        // The Background button forwards the current hex as colorsetpicker, along with the ratio
        // and the final size, so SelectImageTwoActivity can start from them.
        a.findViewById(R.id.btn_background).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        Intent pick = sent.intent;
        assertEquals(SelectImageTwoActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("ff102030", pick.getStringExtra("colorsetpicker"));
        assertEquals("2:1", pick.getStringExtra("ratio"));
        assertEquals(1200, pick.getIntExtra("reSizeFinalWidth", 0));
        assertEquals(600, pick.getIntExtra("reSizeFinalHeight", 0));
        // Building the second screen from the captured intent checks that it accepts these extras
        // without finishing at once.
        SelectImageTwoActivity two = Robolectric.buildActivity(SelectImageTwoActivity.class, pick).setup().get();
        assertFalse(two.isFinishing());

        // The chain: a texture chosen in SelectImageTwoActivity, cropped at 1:1 500x500.
        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // These statics mimic what the crop chain leaves behind: a 300x300 bitmap plus a 1:1 ratio
        // at 500x500. The RESULT_OK delivery makes PosterActivity show that bitmap and adopt the
        // size, so the save is 500x500, not 300x300.
        CropActivity.currentBitmap = cropped;
        CropActivity.savedRatio = "1:1";
        CropActivity.savedWidth = 500;
        CropActivity.savedHeight = 500;
        Intent result = new Intent().putExtra("profile", "Texture").putExtra("backgroundName", "texture1.png")
                .putExtra("color", "").putExtra("typeGradient", "").putExtra("prog_radious", 0);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
        assertSame(cropped, shown(a));
        assertSaves(a, 500, 500);

        // A cancelled pick keeps the background; the next Background click sends the new values.
        CropActivity.currentBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        a.findViewById(R.id.btn_background).performClick();
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // After the texture result there is no colour to send, so colorsetpicker is empty. The
        // ratio and width now come from the saved 1:1 at 500.
        assertEquals("", pick.getStringExtra("colorsetpicker"));
        assertEquals("1:1", pick.getStringExtra("ratio"));
        assertEquals(500, pick.getIntExtra("reSizeFinalWidth", 0));
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertSame(cropped, shown(a));
    }

    @Test
    public void fallbackBackgrounds() throws Exception {
        // Texture at 1:1, saved unscaled when no size is set.
        PosterActivity a = poster(new Intent().putExtra("profile", "Texture")
                .putExtra("backgroundName", "texture1.png").putExtra("ratio", "1:1"));
        Bitmap b = shown(a);
        assertEquals(b.getWidth(), b.getHeight());
        assertSaves(a, b.getWidth(), b.getHeight());

        // Gradient, linear and radial, at 9:16.
        for (String type : new String[]{"LINEAR", "RADIAL"}) {
            // The orientation travels as a serializable GradientDrawable.Orientation. Both
            // gradient types must render at the ratio.
            b = shown(poster(new Intent().putExtra("profile", "Gradient").putExtra("typeGradient", type)
                    .putExtra("colorArr", new int[]{Color.RED, Color.BLUE}).putExtra("prog_radious", 50)
                    .putExtra("orintation", GradientDrawable.Orientation.TOP_BOTTOM).putExtra("ratio", "9:16")));
            // A 9:16 ratio means 16 times the width equals 9 times the height. For example, width
            // 900 and height 1600 both give 14400. A delta of 16 allows one pixel of width
            // rounding.
            assertEquals(9 * b.getHeight(), 16 * b.getWidth(), 16);
        }

        // Nothing handed (or a recycled bitmap, or a texture that is missing): white at the ratio.
        Bitmap recycled = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // A recycled bitmap in currentBitmap must not be drawn. The screen falls back to white
        // instead.
        recycled.recycle();
        CropActivity.currentBitmap = recycled;
        b = shown(poster(new Intent().putExtra("profile", "Temp_Path").putExtra("ratio", "3:2")));
        // A 3:2 ratio means 2w equals 3h within 3. For example, 1200x800 gives 2400 on both sides.
        assertEquals(2 * b.getWidth(), 3 * b.getHeight(), 3);
        assertEquals(Color.WHITE, b.getPixel(0, 0));
        CropActivity.currentBitmap = null;
        // There is no texture asset named none.png, so the background is white, and it can still
        // be saved.
        a = poster(new Intent().putExtra("profile", "Texture").putExtra("backgroundName", "none.png"));
        b = shown(a);
        assertEquals(Color.WHITE, b.getPixel(0, 0));
        assertSaves(a, b.getWidth(), b.getHeight());
    }
}
