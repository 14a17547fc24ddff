package common;

/**
 * The outcome of moving one stored file: its path, whether it worked, a message for the report
 * and the item type's name.
 */
public class MigrationResult {
    public final String dataPath;
    public final boolean success;
    public final String message;
    public final String type;

    public MigrationResult(String dataPath, boolean success, String message, String type) {
        this.dataPath = dataPath;
        this.success = success;
        this.message = message;
        this.type = type;
    }
}
