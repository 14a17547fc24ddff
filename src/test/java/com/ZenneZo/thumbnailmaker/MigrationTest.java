/*
 * Robolectric tests for the start-up move of files listed in an old-format database into the app's
 * own Pictures folder. Each test writes that database at the path MigrationDatabase uses and puts
 * files in a dot-prefixed folder on external storage. It then starts MainActivity. MigrateTask's
 * background work is held on a paused executor, so the loading state can be checked before
 * finishMigration releases it. The checks cover the copies, the rewritten paths, the deleted
 * originals, and the failure dialog with its mail.
 */
package com.ZenneZo.thumbnailmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;

import com.ZenneZo.thumbnailmaker.main.MainActivity;
import com.ZenneZo.thumbnailmaker.main.MigrationDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import utils.DeviceInfo;

/** Moving the old database's files into the app's own Pictures folder at start. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    private Application app;
    private PausedExecutorService executor;
    private File hidden;

    @Before
    public void setUp() throws Exception {
        resetDatabase();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        executor = new PausedExecutorService();
        // AsyncTask work now waits on this executor instead of running, until finishMigration
        // calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // The folder name starts with a dot, so file paths here contain "/." and count as hidden
        // files to migrate.
        hidden = new File(Environment.getExternalStorageDirectory(), "Old/.ThumbnailMaker");
        // mkdirs returns false if the folder is already there, so leftovers from an earlier run
        // fail here.
        assertTrue(hidden.mkdirs());
    }

    @After
    public void tearDown() throws Exception {
        resetDatabase();
        executor.shutdown();
    }

    /** Closes the singleton, deletes its file and forgets it, so the next test starts clean. */
    private static void resetDatabase() throws Exception {
        Field field = MigrationDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        MigrationDatabase db = (MigrationDatabase) field.get(null);
        if (db != null) {
            db.close();
            // deleteDatabase removes the database file together with its journal files.
            SQLiteDatabase.deleteDatabase(new File(db.getDatabaseName()));
        }
        field.set(null, null);
    }

    private File dbFile() {
        // Building the helper and asking its name does not create the file, which
        // startWithoutOldDatabaseShowsMenuAndCreatesNoFile depends on.
        return new File(MigrationDatabase.getInstance(app).getDatabaseName());
    }

    /** The old app's database: templates {thumb, background}, then sticker paths of template 1. */
    private void writeOldDatabase(String[][] templates, String... stickers) {
        File file = dbFile();
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE TEMPLATE_INFO (ID INTEGER PRIMARY KEY AUTOINCREMENT, THUMB TEXT, TEMP_PATH TEXT)");
        db.execSQL("CREATE TABLE COMPONENT_INFO (ID INTEGER PRIMARY KEY AUTOINCREMENT, TEMPLATE_ID INTEGER, STICKER_PATH TEXT)");
        for (String[] t : templates) {
            db.execSQL("INSERT INTO TEMPLATE_INFO (THUMB, TEMP_PATH) VALUES (?, ?)", t);
        }
        for (String s : stickers) {
            // Every sticker row belongs to template 1; rows get ids 1, 2, and so on in argument
            // order, so ID = 2 is the second sticker.
            db.execSQL("INSERT INTO COMPONENT_INFO (TEMPLATE_ID, STICKER_PATH) VALUES (1, ?)", new Object[]{s});
        }
        db.close();
    }

    /**
     * Returns the first column of the first row, asserting that a row exists; it opens read-only
     * so the check changes nothing.
     */
    private String query(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile().getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery(sql, null);
        assertTrue(c.moveToFirst());
        String value = c.getString(0);
        c.close();
        db.close();
        return value;
    }

    private File oldFile(String name, String content) throws Exception {
        File file = new File(hidden, name);
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    /** Lets MigrateTask's background work finish, then runs its posted progress and report. */
    private void finishMigration() {
        // runAll completes doInBackground; idling then runs the progress and result callbacks it
        // posted to the main looper.
        executor.runAll();
        ShadowLooper.idleMainLooper();
    }

    private static boolean menuShown(MainActivity activity) {
        return activity.findViewById(R.id.main_lay1).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.main_lay2).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.policy_version_premium).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.txt_load).getVisibility() == View.GONE;
    }

    @Test
    public void startWithoutOldDatabaseShowsMenuAndCreatesNoFile() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(menuShown(activity));
        // No queued task means no migration was started.
        assertFalse(executor.hasQueuedTasks());
        assertFalse(dbFile().exists());
    }

    @Test
    public void startMovesEveryHiddenFileAndDeletesOriginals() throws Exception {
        File thumb = oldFile("thumb.png", "T");
        File background = oldFile("bg.png", "B");
        File sticker = oldFile("st.png", "S");
        // This path is never created, so its sticker row points at a missing hidden file.
        String gone = new File(hidden, "gone.png").getPath();
        writeOldDatabase(new String[][]{{thumb.getPath(), background.getPath()}}, sticker.getPath(), gone);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Until the background work runs, the loading text shows and the menu stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_load).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_lay1).getVisibility());
        finishMigration();

        assertTrue(menuShown(activity));
        // With no failed item, no report dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
        File pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Each column gets its own subfolder: THUMB goes to Thumbnail, TEMP_PATH to Background and
        // STICKER_PATH to Sticker.
        File[] copies = {new File(pictures, "Thumbnail/thumb.png"), new File(pictures, "Background/bg.png"),
                new File(pictures, "Sticker/st.png")};
        assertArrayEquals(new byte[]{'T'}, Files.readAllBytes(copies[0].toPath()));
        assertArrayEquals(new byte[]{'B'}, Files.readAllBytes(copies[1].toPath()));
        assertArrayEquals(new byte[]{'S'}, Files.readAllBytes(copies[2].toPath()));
        assertEquals(copies[0].getAbsolutePath(), query("SELECT THUMB FROM TEMPLATE_INFO WHERE ID = 1"));
        assertEquals(copies[1].getAbsolutePath(), query("SELECT TEMP_PATH FROM TEMPLATE_INFO WHERE ID = 1"));
        assertEquals(copies[2].getAbsolutePath(), query("SELECT STICKER_PATH FROM COMPONENT_INFO WHERE ID = 1"));
        // The missing hidden file counts as done: its path is cleared.
        assertEquals("", query("SELECT STICKER_PATH FROM COMPONENT_INFO WHERE ID = 2"));
        assertFalse(thumb.exists() || background.exists() || sticker.exists());

        // A second start finds nothing left to move.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(menuShown(again));
        assertFalse(executor.hasQueuedTasks());
    }

    @Test
    public void failedItemKeepsOriginalsAndReportMailsDetails() throws Exception {
        File thumb = oldFile("thumb.png", "T");
        // Neither "/." nor "/1" in the path: migrateItem reports it as not found.
        String unknown = new File(Environment.getExternalStorageDirectory(), "Old/bg.png").getPath();
        writeOldDatabase(new String[][]{{thumb.getPath(), unknown}});

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishMigration();

        assertTrue(menuShown(activity));
        File copy = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Thumbnail/thumb.png");
        assertEquals(copy.getAbsolutePath(), query("SELECT THUMB FROM TEMPLATE_INFO WHERE ID = 1"));
        // A failed item keeps its old path in the database.
        assertEquals(unknown, query("SELECT TEMP_PATH FROM TEMPLATE_INFO WHERE ID = 1"));
        // The thumbnail copied fine, yet its original is kept because another item failed.
        assertTrue(thumb.exists());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Continue closes the dialog and starts a mail to the developer address.
        dialog.findViewById(R.id.btn_conti).performClick();
        assertFalse(dialog.isShowing());
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{app.getString(R.string.dev_mail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The report counts one success and one failure, keeping the exact spacing checked here,
        // and names the failed path.
        assertTrue(text, text.contains("Files Migrating Successful =  1 Files Migrating UnSuccessful 1"));
        assertTrue(text, text.contains(unknown));
        assertTrue(text, text.endsWith(DeviceInfo.getDeviceDetails(activity)));
    }
}
