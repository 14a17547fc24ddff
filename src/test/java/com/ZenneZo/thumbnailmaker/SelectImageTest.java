/*
 * Robolectric tests cover how SelectImageActivity and SelectImageTwoActivity turn a texture tap, a
 * gradient, a colour dialog or a gallery pick into a bitmap. That bitmap is placed in
 * CropActivity.currentBitmap and CropActivity is started. From the first screen this is a plain
 * start with selectedBy "1"; from the second it is a start for result with selectedBy "2". setUp
 * makes AsyncTask work run inside execute(), so only onPostExecute waits in the main looper; every
 * check on a started screen therefore idles the looper first, which nextCrop and pickImage bundle.
 * tearDown clears the static bitmaps and the font cache so no test inherits them.
 */
package com.ZenneZo.thumbnailmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ZenneZo.thumbnailmaker.main.CropActivity;
import com.ZenneZo.thumbnailmaker.main.PosterActivity;
import com.ZenneZo.thumbnailmaker.main.SelectImageActivity;
import com.ZenneZo.thumbnailmaker.main.SelectImageTwoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import adapter.ImagePagerAdapter;
import fonts.FontLoader;

/** Choosing a background (SelectImageActivity; the same pages in SelectImageTwoActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SelectImageTest {

    /**
     * This is the permission the gallery button asks for before it opens the picker.
     */
    private static final String IMAGES = Manifest.permission.READ_MEDIA_IMAGES;
    private SelectImageActivity activity;
    private ViewPager pager;

    @Before
    public void setUp() {
        // doInBackground runs inside execute(); onPostExecute on the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        // Idling once after setup runs whatever the create-to-resume steps posted, so each test
        // starts from a settled screen.
        ShadowLooper.idleMainLooper();
        pager = activity.findViewById(R.id.pager);
    }

    @After
    public void tearDown() {
        // These statics belong to the classes, not to the activity instance, so they would
        // otherwise carry into the next test.
        CropActivity.currentBitmap = null;
        SelectImageActivity.sharedBitmap = null;
        FontLoader.clearCache();
    }

    @Test
    public void everyPickOpensCropAndTheButtonsLeadOn() throws Exception {
        // Tabs: one per page, the gradient page last; a tab tap and a swipe keep tab and page in step.
        ImagePagerAdapter adapter = (ImagePagerAdapter) pager.getAdapter();
        // The tab strip is the tabHost's first child, with one TextView per pager page in page
        // order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabHost)).getChildAt(0);
        int last = adapter.getCount() - 1;
        assertEquals(adapter.getCount(), tabs.getChildCount());
        assertEquals(activity.getString(R.string.pager_gradient), ((TextView) tabs.getChildAt(last)).getText().toString());
        // Sync is checked in both directions: a tab click moves the pager, and moving the pager
        // changes which tab is selected.
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertTrue(tabs.getChildAt(0).isSelected());
        assertFalse(tabs.getChildAt(1).isSelected());

        // Texture tap.
        ShadowLooper.idleMainLooper();
        GridView grid = (GridView) adapter.getFragment(0).getView();
        assertTrue(grid.getChildCount() > 0);
        // Position 0 is the first texture, which is expected to be texture1.png.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent crop = nextCrop();
        assertEquals("Texture", crop.getStringExtra("profile"));
        assertEquals("texture1.png", crop.getStringExtra("backgroundName"));

        // Gradient button jumps to the gradient page; radial at 30% applied.
        activity.findViewById(R.id.btn_gradient).performClick();
        assertEquals(last, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(last).isSelected());
        View page = adapter.getFragment(last).getView();
        page.findViewById(R.id.grad_radial).performClick();
        ((SeekBar) page.findViewById(R.id.grad_radius)).setProgress(30);
        page.findViewById(R.id.grad_apply).performClick();
        crop = nextCrop();
        assertEquals("Gradient", crop.getStringExtra("profile"));
        assertEquals("RADIAL", crop.getStringExtra("typeGradient"));
        assertEquals(30, crop.getIntExtra("prog_radious", -1));

        // Colour picker OK.
        activity.findViewById(R.id.btn_color).performClick();
        // Pressing OK without touching the picker sends the dialog's starting colour, which this
        // test expects to be ff4149b6.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        crop = nextCrop();
        assertEquals("Color", crop.getStringExtra("profile"));
        assertEquals("ff4149b6", crop.getStringExtra("hex"));

        // Gallery, permitted: picker, picked PNG -> crop on it (aspect kept, fit to the screen).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(IMAGES);
        // currentBitmap is cleared so the checks below prove the bitmap came from the picked file.
        CropActivity.currentBitmap = null;
        // The picker is a chooser wrapping an ACTION_GET_CONTENT intent.
        Intent picker = pickImage(Uri.fromFile(pngFile()), Activity.RESULT_OK);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Temp_Path", started.getStringExtra("profile"));
        assertEquals("1", started.getStringExtra("selectedBy"));
        // The picked PNG is 64x64. A square crop bitmap wider than 64 shows the aspect was kept
        // while the image was scaled up to fit the screen.
        assertEquals(CropActivity.currentBitmap.getWidth(), CropActivity.currentBitmap.getHeight());
        assertTrue(CropActivity.currentBitmap.getWidth() > 64);

        // Cover size -> poster at 2:1; back leaves.
        activity.findViewById(R.id.btn_coverSize).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PosterActivity.class.getName(), started.getComponent().getClassName());
        // The cover size is sent to PosterActivity as the ratio 2:1.
        assertEquals("2:1", started.getStringExtra("ratio"));
        activity.findViewById(R.id.btn_bck).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedLoadsOpenNothingAndHideProgress() {
        View progress = activity.findViewById(R.id.progress);
        // No such texture asset: loadTexture gives null.
        activity.onBackgroundSelected("missing.png", "Texture", "", true, null, null, "", 0);
        assertEquals(View.VISIBLE, progress.getVisibility());
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, progress.getVisibility());
        // A gradient that cannot be drawn (no direction): the exception is caught.
        activity.onBackgroundSelected("", "Gradient", "", true, null, new int[]{1, 2}, "LINEAR", 0);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, progress.getVisibility());
        // Neither failed load may start a screen or leave a bitmap behind.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(CropActivity.currentBitmap);
    }

    @Test
    public void galleryAsksWithoutPermissionAndIgnoresFailedPicks() throws Exception {
        // Without the permission, the click starts a system permission request. Robolectric
        // records that request as an activity started for result, with the names in its extra.
        activity.findViewById(R.id.btn_gallery).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{IMAGES},
                asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(IMAGES);
        // A cancelled pick is ignored. A Uri to gone.png, which is never written, fails to load.
        pickImage(Uri.fromFile(pngFile()), Activity.RESULT_CANCELED);
        pickImage(Uri.fromFile(new File(activity.getCacheDir(), "gone.png")), Activity.RESULT_OK);
        // The picker is the last screen started: no crop screen.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(CropActivity.currentBitmap);
    }

    @Test
    public void selectImageTwoSeedsTheGradientPageAndCropsForResult() {
        // The extras seed the gradient page. Applying it untouched should pass the same type,
        // colours, radius and orientation on to the crop screen.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), SelectImageTwoActivity.class)
                .putExtra("colorsetpicker", "").putExtra("ratio", "16:9").putExtra("typeGradient", "RADIAL")
                .putExtra("colorArr", new int[]{0xFFFF0000, 0xFF0000FF}).putExtra("prog_radious", 40)
                .putExtra("orintation", GradientDrawable.Orientation.LEFT_RIGHT);
        Activity two = Robolectric.buildActivity(SelectImageTwoActivity.class, in).setup().get();
        ShadowLooper.idleMainLooper();
        two.findViewById(R.id.btn_gradient).performClick();
        ViewPager twoPager = two.findViewById(R.id.pager);
        ((ImagePagerAdapter) twoPager.getAdapter()).getFragment(twoPager.getCurrentItem()).getView()
                .findViewById(R.id.grad_apply).performClick();
        ShadowLooper.idleMainLooper();
        // SelectImageTwoActivity starts the crop screen for a result, so it appears among the
        // starts for result, not the plain starts.
        Intent crop = shadowOf(two).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals("2", crop.getStringExtra("selectedBy"));
        assertEquals("16:9", crop.getStringExtra("ratio"));
        assertEquals("RADIAL", crop.getStringExtra("typeGradient"));
        assertEquals(40, crop.getIntExtra("prog_radious", -1));
        assertEquals(GradientDrawable.Orientation.LEFT_RIGHT, crop.getSerializableExtra("orintation"));
        assertArrayEquals(new int[]{0xFFFF0000, 0xFF0000FF}, crop.getIntArrayExtra("colorArr"));
        assertNotNull(CropActivity.currentBitmap);
    }

    /** Taps the gallery button and answers the picker it opened with the Uri. */
    private Intent pickImage(Uri uri, int resultCode) {
        activity.findViewById(R.id.btn_gallery).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // The Uri is attached even to a cancelled result, so only the result code can stop the
        // load. Idling lets the load finish.
        shadowOf(activity).receiveResult(picker, resultCode, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
        return picker;
    }

    /** A real 64x64 PNG (a texture tile) copied to a file. */
    private File pngFile() throws Exception {
        // The asset's bytes are copied to a real file so Uri.fromFile points at a PNG the decoder
        // can read.
        File file = new File(activity.getCacheDir(), "picked.png");
        try (InputStream in = activity.getAssets().open("textures/texture1.png");
             FileOutputStream out = new FileOutputStream(file)) {
            out.write(in.readAllBytes());
        }
        return file;
    }

    /** The crop screen the background load opened, with a bitmap and selectedBy "1". */
    private Intent nextCrop() {
        // Idling first lets the load's onPostExecute start CropActivity and hide the progress view
        // before they are checked.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(CropActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("selectedBy"));
        assertNotNull(CropActivity.currentBitmap);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        return intent;
    }
}
