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

    AdManager(ViewGroup container, View placeholder) {
        this.container = container;
        this.placeholder = placeholder;
    }

    /** A placeholder loads nothing, so there is nothing to pause or resume. */
    public void pause() {
    }

    public void resume() {
    }

    /** Releases the banner: its placeholder leaves the container. */
    public void destroy() {
        removePlaceholder();
    }

    /** Premium: the banner goes away for good. */
    public void disable() {
        removePlaceholder();
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    private void removePlaceholder() {
        if (container != null && placeholder != null) {
            container.removeView(placeholder);
        }
        placeholder = null;
    }
}
