/*
 * Robolectric tests for the app's start screen, its menu entries, the photo permission flow and
 * the premium screen. setUp drops the template database so that start shows the menu at once. It
 * then launches MainActivity through the package's launcher intent. Tests click views, call the
 * activity's result and back handlers directly, and read what Robolectric's shadows recorded:
 * started intents, permission requests, dialogs and toasts. One test changes Build.VERSION.SDK_INT
 * by reflection to check PermissionHelper's choice per platform level, and restores it in finally.
 */
package com.ZenneZo.thumbnailmaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ZenneZo.thumbnailmaker.main.MainActivity;
import com.ZenneZo.thumbnailmaker.main.MigrationDatabase;
import com.ZenneZo.thumbnailmaker.main.SavedHistoryActivity;
import com.ZenneZo.thumbnailmaker.main.SelectImageActivity;
import com.ZenneZo.thumbnailmaker.main.TemplatesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import utils.PermissionHelper;

/** Start, the main menu, the photo permission and the premium screen. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * The photo permission at API 33 and up; at level 32 the request switches to
     * READ_EXTERNAL_STORAGE.
     */
    private static final String IMAGES = Manifest.permission.READ_MEDIA_IMAGES;
    private ThumbnailMakerApplication app;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        app = (ThumbnailMakerApplication) RuntimeEnvironment.getApplication();
        // No template database: the start must not migrate.
        ReflectionHelpers.setStaticField(MigrationDatabase.class, "instance", null);
        app.deleteDatabase(MigrationDatabase.DATABASE_NAME);
        // Launching from the package's launcher intent also checks that MainActivity is the
        // manifest's launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so the menu and banner are
        // already built when the tests read them.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main = controller.get();
    }

    @Test
    public void startShowsMenuVersionLabelAndBanner() {
        assertEquals("V 1.5", text(R.id.version_txt));
        assertEquals(app.getString(R.string.inapp_tittle), text(R.id.premium_txt));
        for (int id : new int[]{R.id.main_lay1, R.id.main_lay2, R.id.policy_version_premium}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // The loading text is hidden because, with no old database, no migration runs.
        assertEquals(View.GONE, main.findViewById(R.id.txt_load).getVisibility());
        assertFalse(app.getDatabasePath(MigrationDatabase.DATABASE_NAME).exists());
        ViewGroup banner = main.findViewById(R.id.ad_container);
        // One child in the container means the banner view was added during start.
        assertEquals(1, banner.getChildCount());

        // The banner follows the screen: it stays through a pause and leaves with the screen.
        controller.pause().resume();
        assertEquals(1, banner.getChildCount());
        // Destroying the screen removes the banner's view, leaving the container empty.
        controller.pause().stop().destroy();
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void menuOpensItsScreensAndPages() {
        ShadowActivity shadow = shadowOf(main);
        click(R.id.lay_poster);
        assertEquals(SelectImageActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        click(R.id.lay_design);
        assertEquals(TemplatesActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        click(R.id.lay_more);
        Intent more = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        // The developer page address is built from the dev_name string.
        assertEquals("https://play.google.com/store/apps/developer?id=" + app.getString(R.string.dev_name),
                more.getDataString());
        click(R.id.privacypolicy);
        Intent policy = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(app.getString(R.string.privacy_policy_link), policy.getDataString());
        assertEquals(app.getString(R.string.privacy_policy), text(R.id.privacypolicy));

        // Back: the exit dialog; its yes button only closes it.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The yes button dismisses the dialog, yet the activity does not finish and starts
        // nothing.
        exit.findViewById(R.id.yes).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void premiumScreenSaysUnpaidAndLabelFollowsPremium() {
        click(R.id.premium_txt);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The premium screen is opened for a result with request code 1111.
        assertEquals(1111, started.requestCode);
        assertEquals(PremiumActivity.class.getName(), started.intent.getComponent().getClassName());

        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, started.intent).setup().get();
        TextView status = premium.findViewById(R.id.txt_status);
        assertEquals(app.getString(R.string.premium_inactive), status.getText().toString());
        // In the test environment the purchase fails: the status shows purchase_failed and the app
        // stays non-premium.
        premium.findViewById(R.id.btn_buy).performClick();
        assertEquals(app.getString(R.string.purchase_failed), status.getText().toString());
        assertFalse(app.isPremium());
        premium.findViewById(R.id.btn_bck).performClick();
        assertTrue(premium.isFinishing());

        // Premium (only a test sets it): on return the label changes and the banner goes.
        app.purchaseManager.updatePremiumState(true);
        // Pause, result, resume mimics coming back from PremiumActivity; the label and banner must
        // reflect the new premium state afterwards.
        controller.pause();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertEquals(app.getString(R.string.manage_premium), text(R.id.premium_txt));
        ViewGroup banner = main.findViewById(R.id.ad_container);
        assertEquals(0, banner.getChildCount());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void myPhotosFollowsThePermission() {
        ShadowActivity shadow = shadowOf(main);
        // Not asked yet: the system request goes out directly, no dialog.
        click(R.id.lay_photos);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{IMAGES}, first.requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Denied: the rationale (title: the app name) asks again.
        deny(first);
        AlertDialog rationale = latestRationale(R.string.permission_allow);
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The allow button sends a second request; assertNotSame shows it is a new request, not
        // the first one seen again.
        ShadowActivity.PermissionsRequest second = shadow.getLastRequestedPermission();
        assertNotSame(first, second);

        // Denied again: now the rationale offers the app's settings.
        deny(second);
        latestRationale(R.string.permission_open_settings).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // A fresh screen where the platform wants a rationale: the dialog comes before any request.
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This makes shouldShowRequestPermissionRationale return true, which is what moves the
        // dialog ahead of the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(IMAGES, true);
        other.findViewById(R.id.lay_photos).performClick();
        assertNull(shadowOf(other).getLastRequestedPermission());
        latestRationale(R.string.permission_allow).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(other).getLastRequestedPermission();
        assertNotNull(request);
        // Granted through the request: My photos opens.
        shadowOf(app).grantPermissions(IMAGES);
        other.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(SavedHistoryActivity.class.getName(),
                shadowOf(other).getNextStartedActivity().getComponent().getClassName());

        // Granted already: My photos opens at once.
        click(R.id.lay_photos);
        assertEquals(SavedHistoryActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionsFollowThePlatformLevel() {
        Context context = app;
        // The real level is saved so finally can restore it for the other tests.
        int sdk = Build.VERSION.SDK_INT;
        try {
            shadowOf(app).grantPermissions(IMAGES);
            // At level 32 READ_MEDIA_IMAGES does not yet exist, so having it granted does not
            // count and READ_EXTERNAL_STORAGE is needed.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
            assertFalse(PermissionHelper.hasPermission(context, PermissionHelper.PermissionType.IMAGE));
            click(R.id.lay_photos);
            assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    shadowOf(main).getLastRequestedPermission().requestedPermissions);
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            assertTrue(PermissionHelper.hasPermission(context, PermissionHelper.PermissionType.IMAGE));
            // Write access only where the platform still has it (API 28 and lower).
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
            assertTrue(PermissionHelper.hasPermission(context, PermissionHelper.PermissionType.MEDIA));
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
            assertFalse(PermissionHelper.hasPermission(context, PermissionHelper.PermissionType.MEDIA));
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            assertTrue(PermissionHelper.hasPermission(context, PermissionHelper.PermissionType.MEDIA));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Feeds a denial back through the activity's own handler, just as the platform would deliver
     * it.
     */
    private void deny(ShadowActivity.PermissionsRequest request) {
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
    }

    /**
     * Asserts that the latest alert is showing, titled with the app name and with the expected
     * positive button text, then returns it for clicking.
     */
    private AlertDialog latestRationale(int positiveText) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(positiveText), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        return dialog;
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
