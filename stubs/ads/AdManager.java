// Stand-in for the ads SDK's banner handle: a plain placeholder view in the banner's container.
package ads;

import android.view.View;
import android.view.ViewGroup;

/**
 * Drives one banner placeholder through the activity's life cycle.
 */
public class AdManager {

    private ViewGroup container;
    private View placeholder;
    private boolean paused;
    private boolean destroyed;
    private boolean disabled;

    AdManager(ViewGroup container, View placeholder) {
        this.container = container;
        this.placeholder = placeholder;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        if (!destroyed && !disabled) {
            paused = false;
        }
    }

    /** Releases the banner: its placeholder leaves the container. */
    public void destroy() {
        removePlaceholder();
        destroyed = true;
    }

    /** Premium: the banner goes away for good. */
    public void disable() {
        removePlaceholder();
        if (container != null) {
            container.setVisibility(View.GONE);
        }
        disabled = true;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean isDisabled() {
        return disabled;
    }

    private void removePlaceholder() {
        if (container != null && placeholder != null) {
            container.removeView(placeholder);
        }
        placeholder = null;
    }
}
