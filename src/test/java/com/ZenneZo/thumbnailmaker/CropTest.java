/*
 * Robolectric tests that drive CropActivity through its size grid and its Done and back actions,
 * checking the label text, the panel's visibility, the locked crop box and what Done hands on.
 * CropActivity keeps its bitmap and the chosen ratio and size in static fields, so reset() seeds
 * them before each test and destroy() clears the bitmap after. The grid is inflated
 * asynchronously, so start() polls until a grid button exists before any click. Done either starts
 * PosterActivity with the size in extras (selectedBy "1") or sets RESULT_OK and leaves the size in
 * the static saved fields (selectedBy "2").
 */
package com.ZenneZo.thumbnailmaker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import com.ZenneZo.thumbnailmaker.crop.CropImageView;
import com.ZenneZo.thumbnailmaker.main.CropActivity;
import com.ZenneZo.thumbnailmaker.main.PosterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The size grid of CropActivity, the crop box it locks and the two Done paths. */
@RunWith(RobolectricTestRunner.class)
public class CropTest {

    private ActivityController<CropActivity> controller;
    private CropActivity activity;

    /**
     * Static state leaks between tests, so each start sees a fresh 400x300 bitmap and no saved
     * ratio or size.
     */
    @Before
    public void reset() {
        CropActivity.currentBitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        CropActivity.savedRatio = "";
        CropActivity.savedWidth = 0;
        CropActivity.savedHeight = 0;
    }

    @After
    public void destroy() {
        // Some tests destroy the activity themselves, and destroying twice is skipped; idling the
        // main looper runs callbacks still queued before the static bitmap is cleared.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
        CropActivity.currentBitmap = null;
    }

    private Intent intent(String profile, String selectedBy) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class);
        // The same color and texture extras go with every profile; the Color and Texture tests
        // rely on them.
        i.putExtra("value", "Temp_Path".equals(profile) ? "user_image" : "image");
        i.putExtra("profile", profile);
        i.putExtra("selectedBy", selectedBy);
        i.putExtra("hex", "ff3366");
        i.putExtra("backgroundName", "texture1.png");
        return i;
    }

    /** Starts the screen and waits until the grid, inflated off the main thread, is in place. */
    private void start(Intent i) throws InterruptedException {
        controller = Robolectric.buildActivity(CropActivity.class, i).setup();
        activity = controller.get();
        // Each pass sleeps briefly and idles the main looper so the inflater's completion callback
        // can run on it; after 10 s the assertion fails the test instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (activity.findViewById(R.id.size_btn0) == null) {
            assertTrue("size grid never inflated", System.currentTimeMillis() < end);
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a button without one fails
        // here; idling runs whatever the click posted.
        assertTrue(activity.findViewById(id).performClick());
        ShadowLooper.idleMainLooper();
    }

    private String sizeText() {
        return ((TextView) activity.findViewById(R.id.txtSize)).getText().toString();
    }

    private String str(int id) {
        return activity.getString(id);
    }

    private int panel() {
        return activity.findViewById(R.id.image_container).getVisibility();
    }

    private Intent done() {
        click(R.id.done);
        // Done must close the screen; the returned intent is the next one started, null when Done
        // only set a result.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private CropImageView crop() {
        return activity.findViewById(R.id.cropimage);
    }

    private static void assertRatio(float expected, float w, float h) {
        // Ratios are compared within 0.03, for example 16/9 = 1.778 passes for a box of 1777x1000
        // px.
        assertEquals(expected, w / h, 0.03f);
    }

    @Test
    public void presetSizeLocksBoxAndDoneOpensPoster() throws Exception {
        Bitmap original = CropActivity.currentBitmap;
        start(intent("Temp_Path", "1"));
        assertEquals(View.VISIBLE, panel());
        click(R.id.size_btn0); // 1280:720
        assertEquals(str(R.string.size) + " - 1280*720", sizeText());
        assertEquals(View.GONE, panel());
        assertRatio(16f / 9, crop().getActualCropWidth(), crop().getActualCropHeight());

        Intent next = done();
        assertEquals(PosterActivity.class.getName(), next.getComponent().getClassName());
        Bundle b = next.getExtras();
        assertEquals("16:9", b.getString("ratio"));
        assertEquals(1280, b.getInt("reSizeFinalWidth"));
        assertEquals(720, b.getInt("reSizeFinalHeight"));
        assertEquals("Temp_Path", b.getString("profile"));
        assertTrue(b.getBoolean("loadUserFrame"));
        // The uncropped width is kept (400 from reset), while currentBitmap is replaced by the
        // crop, whose width equals cropWidth within a pixel.
        assertEquals(400f, CropActivity.originalWidth, 0f);
        assertNotSame(original, CropActivity.currentBitmap);
        assertRatio(16f / 9, CropActivity.currentBitmap.getWidth(), CropActivity.currentBitmap.getHeight());
        assertEquals(CropActivity.cropWidth, CropActivity.currentBitmap.getWidth(), 1f);
    }

    @Test
    public void ratioThenFreeStyleClearsTheSize() throws Exception {
        start(intent("Temp_Path", "1"));
        click(R.id.size_btn022); // 4:5
        assertEquals(str(R.string.ratio) + " - 4:5", sizeText());
        assertEquals(View.GONE, panel());
        assertRatio(4f / 5, crop().getActualCropWidth(), crop().getActualCropHeight());

        // The other-size button reopens the panel after a choice has hidden it.
        click(R.id.othersizebtn);
        assertEquals(View.VISIBLE, panel());
        click(R.id.size_btn3); // a preset, then free style drops it again
        click(R.id.othersizebtn);
        click(R.id.size_btnCustom);
        assertEquals(str(R.string.freeStyle), sizeText());
        assertEquals(View.GONE, panel());

        Bundle b = done().getExtras();
        // Free style sends an empty ratio and zero width and height, so no size is carried to the
        // poster.
        assertEquals("", b.getString("ratio"));
        assertEquals(0, b.getInt("reSizeFinalWidth"));
        assertEquals(0, b.getInt("reSizeFinalHeight"));
    }

    @Test
    public void callerPathReturnsSavedSize() throws Exception {
        // selectedBy "2" with a saved ratio and size: the panel stays closed and the label shows
        // the size at once.
        Intent i = intent("Temp_Path", "2");
        i.putExtra("ratio", "16:9");
        i.putExtra("reSizeFinalWidth", 1280);
        i.putExtra("reSizeFinalHeight", 720);
        start(i);
        assertEquals(View.GONE, panel());
        assertEquals(str(R.string.size) + " - 1280*720", sizeText());
        assertRatio(16f / 9, crop().getActualCropWidth(), crop().getActualCropHeight());

        click(R.id.size_btn02); // a ratio replaces the size
        click(R.id.done);
        // On this path Done starts nothing; it sets RESULT_OK and stores the choice in the static
        // saved fields, where a bare ratio zeroes the size.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("16:9", CropActivity.savedRatio);
        assertEquals(0, CropActivity.savedWidth);
        assertEquals(0, CropActivity.savedHeight);
        assertRatio(16f / 9, CropActivity.currentBitmap.getWidth(), CropActivity.currentBitmap.getHeight());
    }

    @Test
    public void callerPathWithoutRatioOpensPanelAndKeepsSize() throws Exception {
        Intent i = intent("Temp_Path", "2");
        // An empty saved ratio opens the panel, and choosing a preset stores both its ratio and
        // its pixel size.
        i.putExtra("ratio", "");
        start(i);
        assertEquals(View.VISIBLE, panel());
        click(R.id.size_btn1); // 2560:1440
        click(R.id.done);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("16:9", CropActivity.savedRatio);
        assertEquals(2560, CropActivity.savedWidth);
        assertEquals(1440, CropActivity.savedHeight);
    }

    @Test
    public void backClosesPanelOnlyOnceASizeIsChosen() throws Exception {
        start(intent("Temp_Path", "1"));
        click(R.id.size_btn01);
        click(R.id.othersizebtn);
        // With the panel open, back closes it and keeps the screen; a second back leaves,
        // recycling the shown bitmap and clearing the static field.
        activity.onBackPressed();
        assertEquals(View.GONE, panel());
        assertFalse(activity.isFinishing());
        Bitmap shown = CropActivity.currentBitmap;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(shown.isRecycled());
        assertNull(CropActivity.currentBitmap);
        // The first activity is destroyed here, since the controller field is reused for the
        // second start.
        controller.pause().stop().destroy();

        reset();
        start(intent("Temp_Path", "1"));
        activity.onBackPressed(); // nothing chosen: leaves at once
        assertTrue(activity.isFinishing());
    }

    /** Color: no free style; the background is rebuilt at the chosen proportions (1:1 at first). */
    @Test
    public void colorBackgroundIsRebuiltAtTheChosenProportions() throws Exception {
        start(intent("Color", "1"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.size_btnCustom).getVisibility());
        assertEquals(str(R.string.ratio) + " - 1:1", sizeText());
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The bitmap must fit the screen width and the height minus 56 dp; for example on a
        // 320x470 px screen at density 1, sw is 320 and sh 414, so the 1:1 background is 320x320.
        float sw = dm.widthPixels, sh = dm.heightPixels - 56 * dm.density;
        Bitmap bg = CropActivity.currentBitmap;
        assertEquals((int) Math.min(sw, sh), bg.getWidth());
        assertEquals(bg.getWidth(), bg.getHeight());

        click(R.id.size_btn0); // 1280:720, wide: full width
        bg = CropActivity.currentBitmap;
        // 16:9 is wider than 320:414, so the width fills: 320 wide and 320 * 720 / 1280 = 180 high
        // in that example.
        assertEquals((int) sw, bg.getWidth());
        assertEquals((int) (sw * 720 / 1280), bg.getHeight());
        Bundle b = done().getExtras();
        assertEquals("16:9", b.getString("ratio"));
        assertEquals(1280, b.getInt("reSizeFinalWidth"));
        // Done crops the whole rebuilt background, from x 0 at its full width.
        assertEquals(0f, CropActivity.cropX, 0f);
        assertEquals(bg.getWidth(), CropActivity.cropWidth, 0f);
    }

    /** Leaving the screen before the grid is inflated: the late grid is dropped, nothing crashes. */
    @Test
    public void leavingBeforeTheGridIsReadyDropsIt() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // A one-element array lets the lambda below set the flag.
        boolean[] after = {false};
        // One thread serves every AsyncLayoutInflater in order: a held request keeps the grid back.
        FrameLayout held = new FrameLayout(RuntimeEnvironment.getApplication()) {
            @Override
            public LayoutParams generateLayoutParams(AttributeSet attrs) {
                try {
                    // Blocks the inflater thread until countDown below, keeping the activity's
                    // grid request queued behind this one.
                    hold.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return super.generateLayoutParams(attrs);
            }
        };
        // Passing held as parent makes inflation call its generateLayoutParams, which waits on the
        // latch.
        new AsyncLayoutInflater(held.getContext()).inflate(R.layout.empty_layout, held, (v, r, p) -> { });
        controller = Robolectric.buildActivity(CropActivity.class, intent("Color", "1")).setup();
        activity = controller.get();
        // The activity is created and destroyed while its grid inflation is still waiting.
        controller.pause().stop().destroy();
        // A null parent does not block; since requests run in order, its callback setting the flag
        // means the grid request has completed too.
        new AsyncLayoutInflater(held.getContext()).inflate(R.layout.empty_layout, null, (v, r, p) -> after[0] = true);
        hold.countDown();
        long end = System.currentTimeMillis() + 10000;
        while (!after[0]) {
            assertTrue("inflation never finished", System.currentTimeMillis() < end);
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        // The late grid was not added to the destroyed activity.
        assertNull(activity.findViewById(R.id.size_btn0));
    }

    @Test
    public void missingBitmapLeavesWithNotice() throws Exception {
        // With no bitmap to crop, the screen finishes during setup and shows the error_pic toast.
        CropActivity.currentBitmap = null;
        start(intent("Temp_Path", "1"));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.error_pic), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textureBackgroundIsRebuiltForATallRatio() throws Exception {
        start(intent("Texture", "1"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.size_btnCustom).getVisibility());
        click(R.id.size_btn06); // 9:16, tall: full height
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        float sh = dm.heightPixels - 56 * dm.density;
        Bitmap bg = CropActivity.currentBitmap;
        // 9:16 is taller than the screen's proportions, so the height fills: with sh 414 as in the
        // example above, the width is (int) (414 * 9 / 16) = 232.
        assertEquals((int) sh, bg.getHeight());
        assertEquals((int) (sh * 9 / 16), bg.getWidth());
        assertEquals(str(R.string.ratio) + " - 9:16", sizeText());
    }

    /** The ratio passed on is the pixel size divided by its gcd; the size stays as tagged. */
    @Test
    public void presetRatioIsReducedByGcd() throws Exception {
        int[] buttons = {R.id.size_btn5, R.id.size_btn19};
        // Each pair is the button tag and the expected ratio: 1080:566 shares gcd 2, giving
        // 540:283, while 1128:191 has gcd 1 and stays as it is.
        String[][] want = {{"1080:566", "540:283"}, {"1128:191", "1128:191"}};
        for (int k = 0; k < buttons.length; k++) {
            // Every round starts a fresh activity from reset state and destroys it at the end of
            // the loop.
            reset();
            start(intent("Temp_Path", "1"));
            assertEquals(want[k][0], activity.findViewById(buttons[k]).getTag());
            click(buttons[k]);
            Bundle b = done().getExtras();
            String[] px = want[k][0].split(":");
            assertEquals(want[k][1], b.getString("ratio"));
            assertEquals(Integer.parseInt(px[0]), b.getInt("reSizeFinalWidth"));
            assertEquals(Integer.parseInt(px[1]), b.getInt("reSizeFinalHeight"));
            controller.pause().stop().destroy();
        }
    }
}
