package com.ZenneZo.thumbnailmaker.main;

/**
 * One stored file path still to move into the app's own folder: the row id, the path and the
 * table column it came from.
 */
public class MigrationItem {

    public enum ItemType {
        TEMPLATE_MASTER_THUMB,
        TEMPLATE_INFO_THUMB,
        TEMPLATE_INFO_TEMP_PATH,
        COMPONENT_INFO_STICKER_PATH
    }

    private final int id;
    private final String path;
    private final ItemType type;

    public MigrationItem(int id, String path, ItemType type) {
        this.id = id;
        this.path = path;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public ItemType getType() {
        return type;
    }
}
