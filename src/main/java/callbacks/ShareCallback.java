package callbacks;

/**
 * Called when sharing may go ahead (for example after the interstitial closed).
 */
public interface ShareCallback {
    void shareImage();
}
