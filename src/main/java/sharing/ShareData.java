package sharing;

/**
 * What kind of media a share sends.
 */
public final class ShareData {

    public enum MediaType { IMAGE }

    private ShareData() {
    }
}
