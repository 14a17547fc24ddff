package com.ZenneZo.thumbnailmaker.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's template database: templates (TEMPLATE_INFO, a thumbnail and a background each) and
 * their stickers (COMPONENT_INFO). It is opened on the file's full path, so getDatabaseName() is
 * that path and callers can check whether the file exists before anything creates it.
 */
public class MigrationDatabase extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "Templates.db";
    private static final int DATABASE_VERSION = 1;
    private static MigrationDatabase instance;

    private final String ownFolder;

    public static synchronized MigrationDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MigrationDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private MigrationDatabase(Context context) {
        super(context, context.getDatabasePath(DATABASE_NAME).getAbsolutePath(), null, DATABASE_VERSION);
        File files = context.getExternalFilesDir(null);
        ownFolder = files != null ? files.getAbsolutePath() : context.getFilesDir().getAbsolutePath();
    }

    /**
     * Also runs on an old file that carries the tables but no schema version, so it keeps what
     * is there.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS TEMPLATE_INFO (ID INTEGER PRIMARY KEY AUTOINCREMENT, THUMB TEXT, TEMP_PATH TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS COMPONENT_INFO (ID INTEGER PRIMARY KEY AUTOINCREMENT, TEMPLATE_ID INTEGER, STICKER_PATH TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** An old file written at a higher version is read as it is rather than refused. */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<MigrationItem> getThumbnailItems() {
        return getItems("TEMPLATE_INFO", "THUMB", MigrationItem.ItemType.TEMPLATE_INFO_THUMB);
    }

    public ArrayList<MigrationItem> getBackgroundItems() {
        return getItems("TEMPLATE_INFO", "TEMP_PATH", MigrationItem.ItemType.TEMPLATE_INFO_TEMP_PATH);
    }

    public ArrayList<MigrationItem> getStickerItems() {
        return getItems("COMPONENT_INFO", "STICKER_PATH", MigrationItem.ItemType.COMPONENT_INFO_STICKER_PATH);
    }

    /**
     * Rows whose path is set and does not yet lie in the app's own files folder.
     */
    private ArrayList<MigrationItem> getItems(String table, String column, MigrationItem.ItemType type) {
        ArrayList<MigrationItem> items = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT ID, " + column + " FROM " + table
                + " WHERE " + column + " <> '' AND substr(" + column + ", 1, ?) <> ?",
                new String[]{String.valueOf(ownFolder.length()), ownFolder});
        while (cursor.moveToNext()) {
            items.add(new MigrationItem(cursor.getInt(0), cursor.getString(1), type));
        }
        cursor.close();
        return items;
    }

    public boolean updateThumbnailPath(String path, int id) {
        return updatePath("TEMPLATE_INFO", "THUMB", path, id);
    }

    public boolean updateBackgroundPath(String path, int id) {
        return updatePath("TEMPLATE_INFO", "TEMP_PATH", path, id);
    }

    public boolean updateStickerPath(String path, int id) {
        return updatePath("COMPONENT_INFO", "STICKER_PATH", path, id);
    }

    private boolean updatePath(String table, String column, String path, int id) {
        ContentValues values = new ContentValues();
        values.put(column, path);
        return getWritableDatabase().update(table, values, "ID = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Each template as {thumbnail path, background path}, oldest first.
     */
    public ArrayList<String[]> getTemplates() {
        ArrayList<String[]> templates = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT THUMB, TEMP_PATH FROM TEMPLATE_INFO ORDER BY ID", null);
        while (cursor.moveToNext()) {
            templates.add(new String[]{cursor.getString(0), cursor.getString(1)});
        }
        cursor.close();
        return templates;
    }
}
