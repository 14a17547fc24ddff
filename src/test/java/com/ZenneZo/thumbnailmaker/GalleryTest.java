/*
 * Robolectric tests that drive the saved-thumbnails screen and the templates screen through their
 * grids. The reset method runs around every test, clearing FileProvider's cached roots, the
 * MigrationDatabase singleton and its file, and CropActivity's static bitmap. The png and
 * insertTemplate helpers set up real image files and template rows. Each test then builds an
 * activity, idles the main looper, and reads the grid. It checks the intent started by a tap, the
 * empty-state text, or a toast.
 */
package com.ZenneZo.thumbnailmaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ZenneZo.thumbnailmaker.main.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** The saved thumbnails and the templates grids. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * The Robolectric application, used here only to resolve file and database paths.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Running both before and after means a test neither inherits these static values nor leaves
     * them behind.
     */
    @Before
    @After
    public void reset() throws Exception {
        // Static state: FileProvider's cached roots (each test has its own storage) and the database.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The singleton is closed before it is dropped, so no open connection remains on a file
        // that is about to be deleted.
        MigrationDatabase db = ReflectionHelpers.getStaticField(MigrationDatabase.class, "instance");
        if (db != null) db.close();
        ReflectionHelpers.setStaticField(MigrationDatabase.class, "instance", null);
        // With the file gone, the next getInstance starts from an empty database, and
        // emptyAndMissing can assert that no file exists.
        app.getDatabasePath(MigrationDatabase.DATABASE_NAME).delete();
        // emptyAndMissing asserts this field is null, so a bitmap left by
        // templateOpensPosterWithItsBackground would make it fail.
        CropActivity.currentBitmap = null;
    }

    /**
     * Writes a blank w-by-h ARGB PNG into dir, creating dir first if needed; the size is what lets
     * a test tell which file was decoded, for example bg2 at 300 by 200.
     */
    private static File png(File dir, String name, int w, int h) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f;
    }

    /**
     * Runs the pending main-thread work before the grid is looked up, so the tiles it asserts on
     * are in place.
     */
    private static GridView grid(Activity a) {
        ShadowLooper.idleMainLooper();
        return a.findViewById(R.id.grid);
    }

    /** Taps tile i, which must show its image. */
    private static void tap(GridView grid, int i) {
        // getChildAt counts laid-out children, which matches the adapter position here because the
        // grids hold at most two tiles shown from the top.
        View tile = grid.getChildAt(i);
        // The tile view itself is the ImageView; a non-null drawable shows that its image was
        // loaded before the click.
        assertNotNull(((ImageView) tile).getDrawable());
        grid.performItemClick(tile, i, i);
    }

    /**
     * Writes straight into TEMPLATE_INFO through the app's own helper, which creates the database
     * file; THUMB is the grid image and TEMP_PATH the background.
     */
    private static void insertTemplate(String thumb, String background) {
        ContentValues row = new ContentValues();
        row.put("THUMB", thumb);
        row.put("TEMP_PATH", background);
        MigrationDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .insert("TEMPLATE_INFO", null, row);
    }

    @Test
    public void savedThumbnailsNewestFirstOpenShare() throws Exception {
        File folder = PosterActivity.getSaveFolder();
        // The older file also sorts first by name, so seeing b_new at tile 0 proves ordering by
        // modification time, newest first, not by name.
        png(folder, "a_old.png", 40, 20).setLastModified(1_000_000_000L);
        File newest = png(folder, "b_new.png", 40, 20);
        newest.setLastModified(2_000_000_000L);
        Activity a = Robolectric.buildActivity(SavedHistoryActivity.class).setup().get();
        GridView grid = grid(a);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.txt_empty).getVisibility());
        assertNotNull(((ImageView) grid.getChildAt(1)).getDrawable());
        tap(grid, 0);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("SavedHistoryActivity", share.getStringExtra("from"));
        // The file is shared as a content URI under the app's FileProvider authority, not as a raw
        // file path.
        assertEquals("com.ZenneZo.thumbnailmaker.fileprovider", share.getData().getAuthority());
        assertEquals("b_new.png", share.getData().getLastPathSegment());
        a.findViewById(R.id.btn_bck).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void templateOpensPosterWithItsBackground() throws Exception {
        File dir = app.getExternalFilesDir(null);
        // Both thumbnails have the same size and the backgrounds differ, so the decoded bitmap's
        // size tells which row's background was loaded.
        insertTemplate(png(dir, "t1.png", 30, 30).getPath(), png(dir, "bg1.png", 100, 50).getPath());
        insertTemplate(png(dir, "t2.png", 30, 30).getPath(), png(dir, "bg2.png", 300, 200).getPath());
        Activity a = Robolectric.buildActivity(TemplatesActivity.class).setup().get();
        GridView grid = grid(a);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.txt_empty).getVisibility());
        // Tile 1 is the second row inserted, so its background bg2 at 300 by 200 is the one
        // expected in CropActivity.currentBitmap.
        tap(grid, 1);
        assertEquals(300, CropActivity.currentBitmap.getWidth());
        assertEquals(200, CropActivity.currentBitmap.getHeight());
        Intent poster = shadowOf(a).getNextStartedActivity();
        assertEquals(PosterActivity.class.getName(), poster.getComponent().getClassName());
        assertEquals("Temp_Path", poster.getStringExtra("profile"));
        assertTrue(poster.getBooleanExtra("loadUserFrame", false));
        a.findViewById(R.id.btn_bck).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyAndMissing() throws Exception {
        Activity a = Robolectric.buildActivity(SavedHistoryActivity.class).setup().get();
        TextView empty = a.findViewById(R.id.txt_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(a.getString(R.string.no_saved_photos), empty.getText().toString());
        assertEquals(0, grid(a).getAdapter().getCount());

        // No template database: a notice, and browsing creates no database file.
        a = Robolectric.buildActivity(TemplatesActivity.class).setup().get();
        empty = a.findViewById(R.id.txt_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(a.getString(R.string.no_templates), empty.getText().toString());
        // Listing templates with no database must not go through getInstance's write path, which
        // would create this file.
        assertFalse(app.getDatabasePath(MigrationDatabase.DATABASE_NAME).exists());

        // A template whose background file is gone: a notice, nothing opened.
        File dir = app.getExternalFilesDir(null);
        // gone.png is never written, so the row points at a missing background.
        insertTemplate(png(dir, "t.png", 30, 30).getPath(), new File(dir, "gone.png").getPath());
        a = Robolectric.buildActivity(TemplatesActivity.class).setup().get();
        tap(grid(a), 0);
        assertEquals(a.getString(R.string.template_missing), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // The missing background is not decoded into the shared field at all.
        assertNull(CropActivity.currentBitmap);
    }
}
