/*
 * Robolectric tests open ShareImageActivity with a FileProvider Uri and a "from" extra, as its
 * callers do. The Uri points to a 40x30 PNG that setUp writes into PosterActivity's save folder.
 * The tests cover the preview and the save dialog, which only "PosterActivity" gets. They also
 * cover the share chooser, whose promo text depends on app.purchaseManager's premium state, the
 * navigation buttons, and the feedback panel, whose use is stored as "feedBack" in the
 * "MY_PREFS_NAME" preferences. open builds the screen and idles the main looper so the preview
 * loader's result arrives before any check.
 */
package com.ZenneZo.thumbnailmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ZenneZo.thumbnailmaker.main.MainActivity;
import com.ZenneZo.thumbnailmaker.main.PosterActivity;
import com.ZenneZo.thumbnailmaker.main.ShareImageActivity;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** The share screen, opened as PosterActivity and SavedHistoryActivity open it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ShareTest {

    /**
     * The application is cast to its own class to reach purchaseManager.
     */
    private ThumbnailMakerApplication app;
    private Uri uri;

    @Before
    public void setUp() throws Exception {
        app = (ThumbnailMakerApplication) RuntimeEnvironment.getApplication();
        // The preview's loader runs on the calling thread, so its result waits in the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // As on a device, Pictures lies in the storage root that the FileProvider's external-path names.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps its roots in a static cache: drop the previous test's temp folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        File folder = PosterActivity.getSaveFolder();
        // The folder must exist or be creatable, otherwise writing the PNG below would fail.
        assertTrue(folder.isDirectory() || folder.mkdirs());
        File file = new File(folder, "Thumbnail_1.png");
        try (FileOutputStream os = new FileOutputStream(file)) {
            // The width and height differ (40 and 30), so the preview's source-size checks can
            // tell them apart.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // getShareUri builds a content Uri through FileProvider. This only works because the
        // folder lies under the storage root that the external-path names.
        uri = PosterActivity.getShareUri(app, file);
    }

    private ShareImageActivity open(String from) {
        Intent intent = new Intent(app, ShareImageActivity.class).setData(uri).putExtra("from", from);
        ShareImageActivity activity = Robolectric.buildActivity(ShareImageActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static int iconOf(Activity a, int id) {
        // getCreatedFromResId gives the resource id the background drawable was loaded from, so
        // icons are compared by resource.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void previewsTheSavedImageAndConfirmsTheSave() {
        ShareImageActivity activity = open("PosterActivity");
        SubsamplingScaleImageView image = activity.findViewById(R.id.image);
        assertTrue(image.hasImage());
        assertEquals(40, image.getSWidth());
        assertEquals(30, image.getSHeight());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The save dialog's path text must end with the "Thumbnail Maker" folder name, and OK must
        // close the dialog.
        assertTrue(((TextView) dialog.findViewById(R.id.txt_path)).getText().toString().endsWith("Thumbnail Maker"));
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());

        // From My photos: the same preview, no save dialog.
        ShadowDialog.reset();
        activity = open("SavedHistoryActivity");
        assertEquals(40, ((SubsamplingScaleImageView) activity.findViewById(R.id.image)).getSWidth());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void opensWithoutFromOrImage() {
        // With a null "from", the image still loads but no dialog appears. With no Uri at all,
        // there is no image.
        assertTrue(((SubsamplingScaleImageView) open(null).findViewById(R.id.image)).hasImage());
        assertNull(ShadowDialog.getLatestDialog());
        ShareImageActivity empty = Robolectric.buildActivity(ShareImageActivity.class,
                new Intent(app, ShareImageActivity.class)).setup().get();
        assertFalse(((SubsamplingScaleImageView) empty.findViewById(R.id.image)).hasImage());
    }

    @Test
    public void shareSendsTheImageWithPromoTextUnlessPremium() {
        ShareImageActivity activity = open("SavedHistoryActivity");
        click(activity, R.id.btn_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read grant lets the receiving app open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.sharetext)));

        // Once premium is set, the next share carries the image only, with no EXTRA_TEXT.
        app.purchaseManager.updatePremiumState(true);
        click(activity, R.id.btn_share);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNull(send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void homeMoreAppsAndBack() {
        ShareImageActivity activity = open("SavedHistoryActivity");
        click(activity, R.id.btn_more);
        Intent store = shadowOf(activity).getNextStartedActivity();
        // More apps opens a store page through ACTION_VIEW and leaves the share screen open.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=ZenneZo", store.getDataString());
        assertFalse(activity.isFinishing());

        click(activity, R.id.btn_home);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Home returns to MainActivity with CLEAR_TOP and finishes this screen. Back only
        // finishes.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());

        activity = open("SavedHistoryActivity");
        click(activity, R.id.btn_back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingChoiceHighlightsOnlyTheChosenOne() {
        ShareImageActivity a = open("SavedHistoryActivity");
        // Preferences start empty, so the feedback panel shows and the more-apps area is hidden.
        assertTrue(shown(a, R.id.lay_helpFeedback));
        assertFalse(shown(a, R.id.moreAppAd_rel));
        int green = ContextCompat.getColor(a, R.color.green1);
        int black = ContextCompat.getColor(a, R.color.black1);

        // The chosen rating gets its _2 icon, a green label and its own usage layout. The earlier
        // choice reverts to its plain icon and a black label. The _Hide views select bad and
        // excellent in the same way.
        click(a, R.id.lay_good);
        assertFalse(shown(a, R.id.lay_instructions));
        assertEquals(R.drawable.good_2, iconOf(a, R.id.img_g));
        assertEquals(R.drawable.bad, iconOf(a, R.id.img_b));
        assertEquals(green, ((TextView) a.findViewById(R.id.txt_g)).getCurrentTextColor());
        assertTrue(shown(a, R.id.lay_UseGood));

        click(a, R.id.lay_bad_Hide);
        assertEquals(R.drawable.bad_2, iconOf(a, R.id.img_b));
        assertEquals(R.drawable.good, iconOf(a, R.id.img_g));
        assertEquals(green, ((TextView) a.findViewById(R.id.txt_b)).getCurrentTextColor());
        assertEquals(black, ((TextView) a.findViewById(R.id.txt_g)).getCurrentTextColor());
        assertTrue(shown(a, R.id.lay_UseBad));
        assertFalse(shown(a, R.id.lay_UseGood));

        click(a, R.id.lay_excellent_Hide);
        assertEquals(R.drawable.excellent_2, iconOf(a, R.id.img_e));
        assertEquals(R.drawable.bad, iconOf(a, R.id.img_b));
        assertEquals(black, ((TextView) a.findViewById(R.id.txt_b)).getCurrentTextColor());
        assertTrue(shown(a, R.id.lay_UseExcellent));
        assertFalse(shown(a, R.id.lay_UseBad));
    }

    @Test
    public void feedbackOpensMailOrStoreAndRetiresThePanel() {
        // Each pair is a rating followed by its tab button. Excellent leads to the store page;
        // good and bad lead to mail.
        int[][] cases = {{R.id.lay_good, R.id.lay_TabGood}, {R.id.lay_bad, R.id.lay_TabBad},
                {R.id.lay_excellent, R.id.lay_TabExcelent}};
        for (int[] c : cases) {
            // Clearing the preferences lets each case start with the panel showing.
            app.getSharedPreferences("MY_PREFS_NAME", 0).edit().clear().commit();
            ShareImageActivity a = open("SavedHistoryActivity");
            click(a, c[0]);
            click(a, c[1]);
            // The flag is stored as soon as the tab is tapped, before any result comes back.
            assertTrue(app.getSharedPreferences("MY_PREFS_NAME", 0).getBoolean("feedBack", false));
            Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
            if (c[1] == R.id.lay_TabExcelent) {
                assertEquals(Intent.ACTION_VIEW, next.getAction());
                assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), next.getDataString());
            } else {
                assertEquals(Intent.ACTION_SENDTO, next.getAction());
                assertEquals("mailto", next.getData().getScheme());
            }
            // Back from the mail app or store: the panel gives way to the more-apps area.
            shadowOf(a).receiveResult(next, Activity.RESULT_CANCELED, null);
            assertFalse(shown(a, R.id.lay_helpFeedback));
            assertTrue(shown(a, R.id.moreAppAd_rel));
        }
        // And on a later visit.
        ShareImageActivity later = open("SavedHistoryActivity");
        assertFalse(shown(later, R.id.lay_helpFeedback));
        assertTrue(shown(later, R.id.moreAppAd_rel));
    }

    @Test
    public void noMailAppShowsANotice() {
        ShareImageActivity a = open("SavedHistoryActivity");
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, which
        // stands for having no mail app. The screen shows the email_error toast, starts nothing,
        // and still stores the flag.
        shadowOf(app).checkActivities(true);
        click(a, R.id.lay_bad);
        click(a, R.id.lay_TabBad);
        assertEquals(a.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(app.getSharedPreferences("MY_PREFS_NAME", 0).getBoolean("feedBack", false));
    }
}
